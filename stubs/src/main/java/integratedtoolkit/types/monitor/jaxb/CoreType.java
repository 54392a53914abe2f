// Replaces here the runtime's monitor XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, read with JAXB.
package integratedtoolkit.types.monitor.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One task kind (core): signature "name(params)", execution times in milliseconds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoreType")
public class CoreType {

	@XmlElement(name = "Signature")
	protected String signature;
	@XmlElement(name = "MeanExecutionTime")
	protected long meanExecutionTime;
	@XmlElement(name = "MinExecutionTime")
	protected long minExecutionTime;
	@XmlElement(name = "MaxExecutionTime")
	protected long maxExecutionTime;
	@XmlElement(name = "ExecutedCount")
	protected int executedCount;

	public String getSignature() {
		return signature;
	}

	public long getMeanExecutionTime() {
		return meanExecutionTime;
	}

	public long getMinExecutionTime() {
		return minExecutionTime;
	}

	public long getMaxExecutionTime() {
		return maxExecutionTime;
	}

	public int getExecutedCount() {
		return executedCount;
	}
}
