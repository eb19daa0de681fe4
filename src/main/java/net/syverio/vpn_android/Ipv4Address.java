/*
 * Holds an address as one big-endian int, built either from dotted text or directly from an int.
 */
package net.syverio.vpn_android;

/*
 * An IPv4 address with an optional prefix length
 */
public class Ipv4Address {
    private final int address;
    private int prefix = 32;

    public Ipv4Address(int address) {
        this.address = address;
    }

    public Ipv4Address(String address) {
        int value = 0;
        for (String part : address.split("\\.")) {
            value = value << 8 | Integer.parseInt(part);
        }
        this.address = value;
    }

    public Ipv4Address withPrefix(int prefix) {
        this.prefix = prefix;
        return this;
    }

    public int toInt() {
        return address;
    }

    @Override
    public String toString() {
        return (address >>> 24) + "." + (address >> 16 & 0xff) + "." + (address >> 8 & 0xff) + "." + (address & 0xff);
    }
}
