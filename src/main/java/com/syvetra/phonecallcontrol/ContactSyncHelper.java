package com.syvetra.phonecallcontrol;

/**
 * Compares contact data and copies the differing fields to the target contact
 */
public class ContactSyncHelper {

    /**
     * Test a contact object against an empty contact; differing fields are cleared on the target
     *
     * @param target contact to test
     * @return true when some difference is detected
     */
    public static boolean hasDifferences(ContactData target) {
        return compareContacts(null, target, true);
    }

    /**
     * Test two contact objects to determine if they differ in some aspect; differing fields
     * are copied from the source to the target
     *
     * @param source source contact
     * @param target contact supplied as a diff target
     * @return true when some difference is detected
     */

    public static boolean hasDifferencesBetween(ContactData source, ContactData target) {
        return compareContacts(source, target, false);
    }


    /**
     * Test two contact objects to determine if they differ in some aspect
     *
     * @param source source contact
     * @param target contact supplied as a diff target
     * @param lazy   when true the source is ignored and empty values are used instead
     * @return true when some difference is detected
     */

    private static boolean compareContacts(ContactData source, ContactData target, boolean lazy) {

        boolean bChanges = false;

        String name = lazy ? null : source.getName();
        if (differs(name, target.getName())) {
            target.setName(name);
            bChanges = true;
        }

        String number = lazy ? null : source.getNumber();
        if (differs(number, target.getNumber())) {
            target.setNumber(number);
            bChanges = true;
        }

        String label = lazy ? null : source.getLabel();
        if (differs(label, target.getLabel())) {
            target.setLabel(label);
            bChanges = true;
        }

        return bChanges;
    }

    /**
     * Test two strings to determine if they differ
     *
     * @return true when the strings differ
     */
    private static boolean differs(String value1, String value2) {
        boolean bReturn = true;
        if ((value1 == null && value2 != null) || (value1 != null && value2 == null)) {
            bReturn = true;
        } else if (value1 == null && value2 == null) {
            bReturn = false;
        } else {
            bReturn = !value1.equals(value2);
        }

        return bReturn;
    }
}
