// Replaces here the runtime's monitor XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, read with JAXB.
package integratedtoolkit.types.monitor.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Root element of the monitor file; its package is also the service's JAXB context path.
 */
@XmlRegistry
public class ObjectFactory {

	private static final QName COMPSS_STATE_QNAME = new QName("", "COMPSsState");

	@XmlElementDecl(namespace = "", name = "COMPSsState")
	public JAXBElement<COMPSsStateType> createCOMPSsState(COMPSsStateType value) {
		return new JAXBElement<COMPSsStateType>(COMPSS_STATE_QNAME, COMPSsStateType.class, null, value);
	}
}
