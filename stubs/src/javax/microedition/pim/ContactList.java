// Stand-in for the PIM API (JSR 75): the contact list.
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
