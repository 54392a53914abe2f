package org.melravel.wikitty.ui;

/**
 * Builds a WikittyZkService from the configuration file wikitty-zk.properties on the class path
 * and shows the options it read and the service it got.
 */
public class WikittyZkServiceExample {

    public static void main(String[] args) throws Exception {
        WikittyZkService service = new WikittyZkService();
        System.out.println("options: " + WikittyZkConfig.getInstance().getFlatOptions());
        System.out.println("service: " + service.getWikittyService());
    }
}
