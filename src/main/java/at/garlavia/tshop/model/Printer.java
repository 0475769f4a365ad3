package at.garlavia.tshop.model;

/**
 * Describes a receipt printer by name and two int sequences, one for the drawer command and one
 * for the cutter command, each handed out as a string.
 */
public class Printer {
    private String name;
    private int[] cutterCmd;
    private int[] drawerCmd;

    public Printer(String name, int[] drawerCmd, int[] cutterCmd) {
        this.name = name;
        this.drawerCmd = drawerCmd;
        this.cutterCmd = cutterCmd;
    }


    /**
     * Picks a preset by id. Ids 0 and 1 give named models with a drawer sequence and an empty
     * cutter sequence; any other id gives a printer named "-" with both sequences empty.
     */
    public static Printer createPrinter(int produkt_id) {
        switch (produkt_id) {
            case 0:
                return new Printer("Citizen CBM-210/CBM-220", new int[]{0x07}, new int[]{});
            case 1:
                return new Printer("Citizen CBM-230", new int[]{0x1b,0x70,0x00,0x32,0xfa}, new int[]{});
            default: {
                return new Printer("-", new int[]{}, new int[]{});
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDrawerCmd() {
        // Each int becomes one char, so values from 0 to 255 map to one byte each. An empty array
        // gives the empty string.
        StringBuilder cmd = new StringBuilder();

        for (int i = 0; i < drawerCmd.length; i++) {
            cmd.append((char) drawerCmd[i]);
        }

        return cmd.toString();
    }

    public String getCutterCmd() {
        StringBuilder cmd = new StringBuilder();

        for (int i = 0; i < cutterCmd.length; i++) {
            cmd.append((char) cutterCmd[i]);
        }

        return cmd.toString();
    }
}
