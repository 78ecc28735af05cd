/*
 * Round-trips bytes through BasePowerTwoEncoder with 4 and 5 bits per digit, and through
 * CharacterSetEncoder with UTF-8.
 */
package nl.syrira.core.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import nl.syrira.core.crypto.Encoder;

import org.junit.jupiter.api.Test;

class EncoderTest {
    private static final byte[] BYTES = {(byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef, 0x01};

    @Test
    void powerOfTwoEncodingsRoundTrip() {
        // With 4 bits per digit each byte becomes two hex digits, so 0xde gives "de".
        Encoder hex = new BasePowerTwoEncoder(4);
        assertEquals("deadbeef01", hex.encode(BYTES));
        assertArrayEquals(BYTES, hex.decode("deadbeef01"));

        // 40 bits are eight base-32 digits: 11011 11010 10110 11011 11101 11011 11000 00001
        Encoder base32 = new BasePowerTwoEncoder(5);
        // The groups are 27 26 22 27 29 27 24 1. With digits 0–9 then a–v, 27 is r, 26 q, 22 m, 29
        // t and 24 o.
        assertEquals("rqmrtro1", base32.encode(BYTES));
        assertArrayEquals(BYTES, base32.decode(base32.encode(BYTES)));
    }

    @Test
    void characterSetEncodingRoundTrips() {
        Encoder utf8 = new CharacterSetEncoder("UTF-8");
        // "café" is 5 bytes in UTF-8 because é takes two.
        byte[] bytes = "caf\u00e9".getBytes(StandardCharsets.UTF_8);
        assertEquals("caf\u00e9", utf8.encode(bytes));
        assertArrayEquals(bytes, utf8.decode(utf8.encode(bytes)));
    }
}
