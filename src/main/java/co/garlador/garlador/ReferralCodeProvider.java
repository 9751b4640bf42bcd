package co.garlador.garlador;

class ReferralCodeProvider {
    private static final String USER_ID_KEY = "garlador-referral-link";
    private String userId;
    private ReferralCode referralCode;

    public ReferralCodeProvider() {
        this(ComponentFactory.getInstance().getPreferences().getString(USER_ID_KEY, null));
    }

    public ReferralCodeProvider(String userId) {
        setUserId(userId);
    }

    /**
     * Splits at index 8. For "ABCDEFGHxyz1" the user id is "ABCDEFGH" and the share id is
     * "xyz1". Null or fewer than 8 characters gives null; exactly 8 gives an empty share id.
     */
    ReferralCode parse(String code) {
        if (code == null || code.length() < 8) {
            return null;
        }
        String userId = code.substring(0, 8);
        String shareId = code.substring(8);
        return new ReferralCode(userId, shareId);
    }

    private String generateShareId() {
        return FileUtils.randomString(4);
    }

    /**
     * Each call makes a new 4-character share id and replaces the cached code.
     */
    public ReferralCode generateReferralCode() {
        String shareId = generateShareId();
        referralCode = new ReferralCode(userId, shareId);

        return referralCode;
    }

    public ReferralCode getReferralCode() {
        if (referralCode == null) {
            referralCode = generateReferralCode();
        }

        return referralCode;
    }

    /**
     * Null, or any length other than 8, is ignored and the previous user id stays.
     */
    public void setUserId(String userId) {
        if (userId != null && userId.length() == 8) {
            this.userId = userId;
        }
    }

    /**
     * Clears the persisted value and the cached code too, so a provider built later, and the next
     * getReferralCode, start with no user id.
     */
    public void clear() {
        userId = null;
        referralCode = null;
        ComponentFactory
                .getInstance()
                .getPreferences()
                .edit()
                .putString(USER_ID_KEY, userId)
                .apply();
    }
}
