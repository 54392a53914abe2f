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
 * Images of a provider.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImageListType")
public class ImageListType {

	@XmlElement(name = "Image")
	protected List<ImageType> image;

	public List<ImageType> getImage() {
		if (image == null) {
			image = new ArrayList<ImageType>();
		}
		return image;
	}
}
