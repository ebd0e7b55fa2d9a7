package com.quaberex.x_360store;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds the fields directly, so the XML ignores the getters and setters; logic added
 * to an accessor never runs during marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateFennoZoPlugin", propOrder = {
    "pluginName",
    "helpText",
    "version",
    "quadChar",
    "inputLicenseKey",
    "functionsList"
})
public class CreateFennoZoPlugin {

    // The capitalised element names, not the field names, are what appear on the wire.
    @XmlElement(name = "PluginName")
    protected String pluginName;
    @XmlElement(name = "HelpText")
    protected String helpText;
    // version and inputLicenseKey are primitives: an absent element unmarshals as 0 and both are
    // always written out, so a missing value cannot be told apart from zero.
    @XmlElement(name = "Version")
    protected short version;
    @XmlElement(name = "QuadChar")
    protected String quadChar;
    @XmlElement(name = "InputLicenseKey")
    protected int inputLicenseKey;
    @XmlElement(name = "FunctionsList")
    protected String functionsList;

    /**
     * Pobiera wartoœæ w³aœciwoœci pluginName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPluginName() {
        return pluginName;
    }

    /**
     * Ustawia wartoœæ w³aœciwoœci pluginName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPluginName(String value) {
        this.pluginName = value;
    }

    /**
     * Pobiera wartoœæ w³aœciwoœci helpText.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHelpText() {
        return helpText;
    }

    /**
     * Ustawia wartoœæ w³aœciwoœci helpText.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHelpText(String value) {
        this.helpText = value;
    }

    /**
     * Pobiera wartoœæ w³aœciwoœci version.
     * 
     */
    public short getVersion() {
        return version;
    }

    /**
     * Ustawia wartoœæ w³aœciwoœci version.
     * 
     */
    public void setVersion(short value) {
        this.version = value;
    }

    /**
     * Pobiera wartoœæ w³aœciwoœci quadChar.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQuadChar() {
        return quadChar;
    }

    /**
     * Ustawia wartoœæ w³aœciwoœci quadChar.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQuadChar(String value) {
        this.quadChar = value;
    }

    /**
     * Pobiera wartoœæ w³aœciwoœci inputLicenseKey.
     * 
     */
    public int getInputLicenseKey() {
        return inputLicenseKey;
    }

    /**
     * Ustawia wartoœæ w³aœciwoœci inputLicenseKey.
     * 
     */
    public void setInputLicenseKey(int value) {
        this.inputLicenseKey = value;
    }

    /**
     * Pobiera wartoœæ w³aœciwoœci functionsList.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFunctionsList() {
        return functionsList;
    }

    /**
     * Ustawia wartoœæ w³aœciwoœci functionsList.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFunctionsList(String value) {
        this.functionsList = value;
    }

}
