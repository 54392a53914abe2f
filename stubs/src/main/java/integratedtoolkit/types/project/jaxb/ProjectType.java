// Replaces here the runtime's project XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.project.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Project of a job: its cloud section and its service workers, in the order added.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectType")
public class ProjectType {

	@XmlElements({
		@XmlElement(name = "Worker", type = WorkerType.class),
		@XmlElement(name = "Cloud", type = CloudType.class)
	})
	protected List<Object> dataNodeOrWorkerOrCloud;

	public List<Object> getDataNodeOrWorkerOrCloud() {
		if (dataNodeOrWorkerOrCloud == null) {
			dataNodeOrWorkerOrCloud = new ArrayList<Object>();
		}
		return dataNodeOrWorkerOrCloud;
	}
}
