package at.garlavia.tshop.model;

/**
 * A payment option with an id, a name, an intent string, and enabled and system flags, all set
 * through the setters at construction.
 */
public class PaymentMethod {
    private long id;
    private String name;
    private String intentStr;
    private boolean enabled;
    private boolean system;

    public PaymentMethod(long id, String name, String intentStr, boolean enabled, boolean system) {
        setId(id);
        setName(name);
        setIntentStr(intentStr);
        setEnabled(enabled);
        setSystem(system);
    }

    public long getId() {
        // Non-system ids are reported shifted by 100, so stored id 3 reads as 103, while a system
        // id 3 stays 3. setId takes the unshifted value, so passing getId back into setId shifts a
        // non-system id again.
        return isSystem() ? id : id + 100;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIntentStr() {
        return intentStr;
    }

    public void setIntentStr(String intentStr) {
        this.intentStr = intentStr;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
