package at.garlavia.tshop.integration;

/**
 * Use for creation of JsonExport object instances
 */
public class JsonExportFactory {

    private static int version = 1;

    public static JsonExport create() throws Exception {
        switch (version) {
            case 1:
                return new JsonExport_v1();
            // Any version other than 1 yields null rather than an exception.
            default:
                return null;
        }
    }

}
