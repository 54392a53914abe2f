package org.melravel.wikitty;

/**
 * The wikitty service that the UI holds; WikittyServiceJDBC keeps it in a database.
 */
public interface WikittyService {

}
