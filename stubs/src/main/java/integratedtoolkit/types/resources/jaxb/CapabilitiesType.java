// Replaces here the runtime's resources XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.resources.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Processor, storage and memory of an instance type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CapabilitiesType")
public class CapabilitiesType {

	@XmlElement(name = "Processor")
	protected ProcessorType processor;
	@XmlElement(name = "StorageElement")
	protected StorageElementType storageElement;
	@XmlElement(name = "Memory")
	protected MemoryType memory;

	public void setProcessor(ProcessorType value) {
		this.processor = value;
	}

	public void setStorageElement(StorageElementType value) {
		this.storageElement = value;
	}

	public void setMemory(MemoryType value) {
		this.memory = value;
	}
}
