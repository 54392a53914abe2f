// Replaces here the runtime's resources XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.resources.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Root element of the resources file.
 */
@XmlRegistry
public class ObjectFactory {

	private static final QName RESOURCE_LIST_QNAME = new QName("", "ResourceList");

	@XmlElementDecl(namespace = "", name = "ResourceList")
	public JAXBElement<ResourceListType> createResourceList(ResourceListType value) {
		return new JAXBElement<ResourceListType>(RESOURCE_LIST_QNAME, ResourceListType.class, null, value);
	}
}
