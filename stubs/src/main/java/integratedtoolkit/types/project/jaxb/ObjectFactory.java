// Replaces here the runtime's project XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.project.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Root element of the project file.
 */
@XmlRegistry
public class ObjectFactory {

	private static final QName PROJECT_QNAME = new QName("", "Project");

	@XmlElementDecl(namespace = "", name = "Project")
	public JAXBElement<ProjectType> createProject(ProjectType value) {
		return new JAXBElement<ProjectType>(PROJECT_QNAME, ProjectType.class, null, value);
	}
}
