package app.archive;

// Ad consent chosen in the privacy dialog; value is what PrivacyManager stores.
public enum ConsentState {
    OFF("off"), PERSONALIZED("personalized");

    /**
     * This is the stored text, separate from the constant's name, so changing it changes what gets
     * stored.
     */
    public final String value;

    ConsentState(String value) {
        this.value = value;
    }
}
