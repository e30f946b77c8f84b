package model;

public enum RecordAction {

    INSERTED("inserted"),

    DELETED("deleted"),

    UPDATED("updated");

    /**
     * Label is the text stored in RECORD_ACTION and returned by toString, so renaming one stops
     * stored rows from matching.
     */
    private final String label;

    private RecordAction(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * Finds the record action with the given label, ignoring case.
     *
     * @param text the label
     * @return the matching record action, or INSERTED if none matches
     */
    public static RecordAction fromLabel(String text) {
        for (RecordAction b : RecordAction.values()) {
            if (b.getLabel().equalsIgnoreCase(text)) {
                return b;
            }
        }
        // Null or unknown text falls back to INSERTED, so such rows count as active.
        return INSERTED;
    }

}
