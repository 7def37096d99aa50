// Stand-in for the phone's MMS centre: MicroEmulator opens mms:// through this class; messages go to
// the same outbox folder as the sms:// stand-in.
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
