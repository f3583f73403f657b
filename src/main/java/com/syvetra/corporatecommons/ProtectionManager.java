/*
 * Contract for checking protection, with sendStatus and syncSettings as default aliases that
 * delegate to checkProtection, plus enums for protection modules and check results.
 */
package com.syvetra.corporatecommons;

public interface ProtectionManager {
    public enum ProtectionModule {
        Invalid(0),
        OnDemandScan(1),
        FileResident(2),
        MailResident(3),
        Firewall(4),
        DeviceControl(5),
        Exchange_Mailbox(6),
        Exchange_Transport(7),
        Exchange_Antispam(8),
        WebProtection(9),
        Exchange_Content(10),
        Minerva(11),
        WebAccessControl(12);

        /**
         * The code is explicit rather than taken from the ordinal, so getCode stays stable if
         * constants are reordered. The codes currently equal the ordinals, 0 to 12.
         */
        private int code;

        ProtectionModule(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum Result {
        OK,
        ERROR,
        UPTODATE
    }
    Result checkProtection(boolean showWarnMessage, boolean introSupported);

    /**
     * The names callers use for checkProtection: sending the status to the console.
     */
    default Result sendStatus(boolean showWarnMessage, boolean introSupported) {
        return checkProtection(showWarnMessage, introSupported);
    }

    /**
     * Like sendStatus, it returns exactly what checkProtection returns unless an implementation
     * overrides it.
     */
    default Result syncSettings(boolean showWarnMessage, boolean introSupported) {
        return checkProtection(showWarnMessage, introSupported);
    }
}
