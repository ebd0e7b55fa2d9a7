package com.quaberex.x_360store;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in the com.quaberex.x_360store package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _AuthenticatedUser_QNAME = new QName("http://360works.com/x_360Store", "AuthenticatedUser");

    private final static QName _CreateFennoZoPlugin_QNAME = new QName("http://360works.com/x_360Store", "CreateFennoZoPlugin");

    private final static QName _CreateFennoZoPluginResponse_QNAME = new QName("http://360works.com/x_360Store", "CreateFennoZoPluginResponse");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.quaberex.x_360store
     * 
     */
    public ObjectFactory() {
    }
    
    /**
    * Create an instance of {@link AuthenticatedUser }
    * 
    */
    public AuthenticatedUser createAuthenticatedUser() {
        return new AuthenticatedUser();
    }
    
    /**
     * Create an instance of {@link CreateFennoZoPlugin }
     * 
     */
    public CreateFennoZoPlugin createCreateFennoZoPlugin() {
        // A fresh instance has null strings and zero version and license key.
        return new CreateFennoZoPlugin();
    }

    /**
     * Create an instance of {@link CreateFennoZoPluginResponse }
     * 
     */
    public CreateFennoZoPluginResponse createCreateFennoZoPluginResponse() {
        return new CreateFennoZoPluginResponse();
    }

    /**
    * Create an instance of JAXBElement<AuthenticatedUser>
    * 
    * @param authenticatedUser
    * @return
    */
    @XmlElementDecl(namespace = "http://360works.com/x_360Store", name = "AuthenticatedUser")
	public JAXBElement<AuthenticatedUser> createAuthenticatedUser(AuthenticatedUser authenticatedUser) {
    	// The null scope makes this a global element declaration, usable as a document root or
    	// header element.
    	return new JAXBElement<AuthenticatedUser>(_AuthenticatedUser_QNAME, AuthenticatedUser.class, null, authenticatedUser);
    }
    
    /**
     * Create an instance of JAXBElement<CreateFennoZoPlugin>
     * 
     * @param createFennoZoPlugin
     * @return
     */
    @XmlElementDecl(namespace = "http://360works.com/x_360Store", name = "CreateFennoZoPlugin")
    public JAXBElement<CreateFennoZoPlugin> createCreateFennoZoPlugin(CreateFennoZoPlugin createFennoZoPlugin) {
        // CreateFennoZoPlugin has no @XmlRootElement, so marshalling it on its own needs this
        // wrapper to supply the element name; the same applies to the response wrapper below.
        return new JAXBElement<CreateFennoZoPlugin>(_CreateFennoZoPlugin_QNAME, CreateFennoZoPlugin.class, null, createFennoZoPlugin);
    }

    /**
     * Create an instance of JAXBElement<CreateFennoZoPluginResponse>
     * 
     * @param createFennoZoPluginResponse
     * @return
     */
    @XmlElementDecl(namespace = "http://360works.com/x_360Store", name = "CreateFennoZoPluginResponse")
    public JAXBElement<CreateFennoZoPluginResponse> createCreateFennoZoPluginResponse(CreateFennoZoPluginResponse createFennoZoPluginResponse) {
        return new JAXBElement<CreateFennoZoPluginResponse>(_CreateFennoZoPluginResponse_QNAME, CreateFennoZoPluginResponse.class, null, createFennoZoPluginResponse);
    }
    
}
