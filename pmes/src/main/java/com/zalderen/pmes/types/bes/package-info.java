/**
 * BES and JSDL message types of the job service. Elements are qualified: the BES factory types
 * use this default namespace, the JSDL, HPC Profile Application and BES management types name
 * their own.
 */
@XmlSchema(namespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", elementFormDefault = XmlNsForm.QUALIFIED)
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
