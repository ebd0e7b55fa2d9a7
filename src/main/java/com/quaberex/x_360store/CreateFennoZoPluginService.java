/*
 * Declares a SOAP endpoint contract with one operation: the caller sends a CreateFennoZoPlugin
 * body together with an AuthenticatedUser carried in the SOAP header rather than the body, and
 * gets back a CreateFennoZoPluginResponse. The request and response elements and the WS-Addressing
 * action URIs all sit under one target namespace.
 */
package com.quaberex.x_360store;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;

/**
 * Bare style makes the CreateFennoZoPlugin object the whole SOAP body element, with no
 * wrapping operation element around it.
 */
@WebService(targetNamespace = "http://360works.com/x_360Store", name = "CreateFennoZoPluginService")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Listing the factory pulls its element declarations into the JAXB context built for this
    // interface, so the request and response types can be bound to their element names.
    ObjectFactory.class
})
public interface CreateFennoZoPluginService {


    /**
     * 
     * @param createFennoZoPlugin
     * @param authenticatedUser
     * @return
     *     returns com.quaberex.x_360store.CreateFennoZoPluginResponse
     */
    @WebMethod(operationName = "CreateFennoZoPlugin")
    @WebResult(name = "CreateFennoZoPluginResponse", targetNamespace = "http://360works.com/x_360Store", partName = "result")
    @Action(input = "http://360works.com/x_360Store/CreateFennoZoPluginService/CreateFennoZoPluginRequest", output = "http://360works.com/x_360Store/CreateFennoZoPluginService/CreateFennoZoPluginResponse")
    public CreateFennoZoPluginResponse createFennoZoPlugin(
        @WebParam(name = "CreateFennoZoPlugin", targetNamespace = "http://360works.com/x_360Store", partName = "parameters")
        CreateFennoZoPlugin createFennoZoPlugin,
        @WebParam(name = "AuthenticatedUser", targetNamespace = "http://360works.com/x_360Store", header = true, partName = "AuthenticatedUser")
        AuthenticatedUser authenticatedUser);

}
