/*
 * Checks the SAML assertion carried in a secured request and, when its subject names a known user,
 * attaches a principal for that user to the JAAS Subject. The stream-based validate builds a DOM
 * assertion from the reader, checks its time conditions, reads the first SAML 1.0 NameIdentifier
 * and passes its text to checkInternalUser. checkInternalUser asks DBController for the user's
 * group and returns the name, or an empty string when none is found. Only that one validate
 * overload does work; the other three throw UnsupportedOperationException.
 */
package com.zalderen.pmes.security;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.util.ConfigManager;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.impl.callback.SAMLAssertionValidator;
import com.sun.xml.wss.impl.callback.SAMLValidator;
import com.sun.xml.wss.saml.util.SAMLUtil;

import java.security.Principal;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CertValidator implements SAMLValidator {

    public ConfigManager configManager = ConfigManager.getConfigManager();
    
    @Override
    public void validate(XMLStreamReader reader, Map map, Subject subject)
            throws SAMLAssertionValidator.SAMLValidationException {
         try {
            Element dom_saml_assertion = SAMLUtil.createSAMLAssertion(reader);
            SAMLUtil.validateTimeInConditionsStatement(dom_saml_assertion);
            // Only the SAML 1.0 assertion namespace is searched, and when several NameIdentifier
            // elements exist only the first one is used.
            NodeList nidList = dom_saml_assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:1.0:assertion", "NameIdentifier");
            Node nid = null;
            if (nidList.getLength() > 0) {
                nid = nidList.item(0);
            }
            // Both a missing element and an empty one, such as <NameIdentifier/> with no text
            // child, are rejected before getNodeValue could be reached.
            if (nid == null || nid.getFirstChild() == null) {
                throw new SAMLAssertionValidator.SAMLValidationException("SAML assertion without a NameIdentifier");
            }
            String child = nid.getFirstChild().getNodeValue();
            String user = checkInternalUser(child);
            // An unknown user gives an empty string, so no principal is added, yet the method
            // still returns normally without throwing.
            if (!user.equals("")) {
                Principal p = new PrincipalImpl("   " + user);
                subject.getPrincipals().add(p);
            }
        } catch (XWSSecurityException ex) {
            // Both checked failures from parsing and condition checking are logged and rethrown as
            // SAMLValidationException, so callers deal with one exception type.
            Logger.getLogger(CertValidator.class.getName()).log(Level.SEVERE, null, ex);
            throw new SAMLAssertionValidator.SAMLValidationException(ex);
        } catch (XMLStreamException ex) {
            Logger.getLogger(CertValidator.class.getName()).log(Level.SEVERE, null, ex);
            throw new SAMLAssertionValidator.SAMLValidationException(ex);
        }
    }
    
    @Override
    public void validate(Element element, Map map, Subject subject) throws SAMLAssertionValidator.SAMLValidationException {
            // Calls using this overload fail with an unchecked exception rather than a
            // SAMLValidationException.
            throw new UnsupportedOperationException("SAMLValidator : Operation Should not be Called.");
    }

    @Override
    public void validate(Element element) throws SAMLAssertionValidator.SAMLValidationException {
            throw new UnsupportedOperationException("SAMLValidator : Operation Should not be Called.");
    }

    @Override
    public void validate(XMLStreamReader xmlsr) throws SAMLAssertionValidator.SAMLValidationException {
            throw new UnsupportedOperationException("SAMLValidator : Operation Should not be Called. Because we overrider the new Methods");
    }
    
    /**
     * Never returns null: the result is either userName itself or the empty string that validate
     * tests for.
     */
    private String checkInternalUser(String userName){
         String user="";
         // userName is the assertion's NameIdentifier: a PMES user name, taken when the database knows it
         if (DBController.getUserGroup(userName) != null) {
             user = userName;
         }
        return user;
    }
}
