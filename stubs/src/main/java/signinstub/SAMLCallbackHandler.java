/*
 * Stand-in for the sign-in service that issues the SAML assertions with which a client calls the
 * job service's BES factory endpoint. Metro calls this handler (named in the client's
 * META-INF/wsit-client.xml) for each request; it issues a SAML 1.1 assertion whose NameIdentifier
 * is the user name that the client put into the port's request context under USER, valid for five
 * minutes from now. The service's CertValidator takes that name as the caller.
 */
package signinstub;

import com.sun.xml.wss.impl.callback.SAMLCallback;
import com.sun.xml.wss.saml.Assertion;
import com.sun.xml.wss.saml.SAMLAssertionFactory;
import com.sun.xml.wss.saml.Subject;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.parsers.DocumentBuilderFactory;

public class SAMLCallbackHandler implements CallbackHandler {

	/** The request context key of the user name to sign in as */
	public static final String USER = "signinstub.user";

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof SAMLCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			SAMLCallback saml = (SAMLCallback) callback;
			try {
				SAMLAssertionFactory factory = SAMLAssertionFactory.newInstance(SAMLAssertionFactory.SAML1_1);
				GregorianCalendar now = new GregorianCalendar();
				GregorianCalendar end = (GregorianCalendar) now.clone();
				end.add(Calendar.MINUTE, 5);
				Subject subject = factory.createSubject(
						factory.createNameIdentifier((String) saml.getRuntimeProperties().get(USER), null, null),
						factory.createSubjectConfirmation("urn:oasis:names:tc:SAML:1.0:cm:sender-vouches"));
				Assertion assertion = factory.createAssertion("_" + UUID.randomUUID(), "signinstub", now,
						factory.createConditions(now, end, null, null, null), null,
						Collections.singletonList(factory.createAuthenticationStatement(
								"urn:oasis:names:tc:SAML:1.0:am:password", now, subject, null, null)));
				saml.setAssertionElement(assertion.toElement(
						DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()));
			} catch (Exception e) {
				throw new IllegalStateException("Cannot issue the SAML assertion", e);
			}
		}
	}
}
