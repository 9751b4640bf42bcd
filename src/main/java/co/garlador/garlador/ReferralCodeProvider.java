package co.garlador.garlador;

class ReferralCodeProvider {
    private static final String LINK_CODE_KEY = "garlador-referral-link";
    private String linkCode;
    private ReferralCode referralCode;

    public ReferralCodeProvider() {
        this(ComponentFactory.getInstance().getPreferences().getString(LINK_CODE_KEY, null));
    }

    public ReferralCodeProvider(String linkCode) {
        setLinkCode(linkCode);
    }

    /**
     * Splits at index 8. For "ABCDEFGHxyz1" the destination is "ABCDEFGH" and the suffix is
     * "xyz1". Null or fewer than 8 characters gives null; exactly 8 gives an empty suffix.
     */
    ReferralCode parse(String code) {
        if (code == null || code.length() < 8) {
            return null;
        }
        String destination = code.substring(0, 8);
        String suffix = code.substring(8);
        return new ReferralCode(destination, suffix);
    }

    private String generateSuffix() {
        return FileUtils.randomString(4);
    }

    /**
     * Each call makes a new 4-character suffix and replaces the cached code.
     */
    public ReferralCode generateReferralCode() {
        String suffix = generateSuffix();
        referralCode = new ReferralCode(linkCode, suffix);

        return referralCode;
    }

    public ReferralCode getReferralCode() {
        if (referralCode == null) {
            referralCode = generateReferralCode();
        }

        return referralCode;
    }

    /**
     * Null, or any length other than 8, is ignored and the previous link code stays.
     */
    public void setLinkCode(String linkCode) {
        if (linkCode != null && linkCode.length() == 8) {
            this.linkCode = linkCode;
        }
    }

    /**
     * Clears the persisted value and the cached code too, so a provider built later, and the next
     * getReferralCode, start with no link code.
     */
    public void clear() {
        linkCode = null;
        referralCode = null;
        ComponentFactory
                .getInstance()
                .getPreferences()
                .edit()
                .putString(LINK_CODE_KEY, linkCode)
                .apply();
    }
}
