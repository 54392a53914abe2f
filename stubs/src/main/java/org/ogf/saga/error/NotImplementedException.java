// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.error;

/**
 * Declared by Job.run and Job.waitFor; this implementation never throws it.
 */
public class NotImplementedException extends Exception {
}
