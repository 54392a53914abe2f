// Replaces here the runtime's project XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.project.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * VM image: install and working folders, user and application packages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImageType")
public class ImageType {

	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "InstallDir")
	protected String installDir;
	@XmlElement(name = "WorkingDir")
	protected String workingDir;
	@XmlElement(name = "User")
	protected String user;
	@XmlElement(name = "Package")
	protected List<PackageType> _package;

	public void setName(String value) {
		this.name = value;
	}

	public void setInstallDir(String value) {
		this.installDir = value;
	}

	public void setWorkingDir(String value) {
		this.workingDir = value;
	}

	public void setUser(String value) {
		this.user = value;
	}

	public List<PackageType> getPackage() {
		if (_package == null) {
			_package = new ArrayList<PackageType>();
		}
		return _package;
	}
}
