/*
 * Reads and writes a 0xDC record made of a type code and a from/to pair, where the type code sets
 * how many bytes each value takes. parseInternalFields and internalFieldsIntoByteArray walk the
 * same layout. Each returns the position just past the bytes it handled, so the caller can chain
 * the next field from there.
 */
package de.dalvorio.mQuestSurvey.utils.eTicketReader.TlvStructures.SeparateData

import de.dalvorio.mQuestSurvey.utils.eTicketReader.TlvStructures.Converters
import de.dalvorio.mQuestSurvey.utils.eTicketReader.TlvStructures.TLVParser

/**
 * Liste originärer Geltungsbereich
 */
internal class List : TLVParser(true, 0xDC.toByte()) {
    var from: Int = 0
    var to: Int = 0
    /**
     * Only the values 1 and 4 cause from and to to be read or written; any other value leaves both
     * as they were.
     */
    var typeDefinition: Int = 0

    override fun setLengthFromVersion(): Boolean {
        this.length = 0x00
        return true
    }

    override fun setVersionFromLength(): Boolean {
        this.version = 0x01
        return true
    }

    override fun parseInternalFields(byteArray: ByteArray?, startPointer: Int): Int {
        var integerPointer = startPointer
        this.typeDefinition = Converters.getUnsignedIntFromByte1(byteArray, integerPointer)
        // The type code takes six bytes, but only the first is read. For type 1 starting at 10,
        // from is read from bytes 16–18, to from bytes 19–21, and 22 is returned.
        integerPointer += 6

        when (this.typeDefinition) {
        //from and to
            1 -> {
                this.from = Converters.getUnsignedIntFromByte3(byteArray, integerPointer)
                this.to = Converters.getUnsignedIntFromByte3(byteArray, integerPointer + 3)
                integerPointer += 6
            }

            4 -> {
                this.from = Converters.getUnsignedIntFromByte2(byteArray, integerPointer)
                this.to = Converters.getUnsignedIntFromByte2(byteArray, integerPointer + 2)
                integerPointer += 4
            }
        }

        return integerPointer
    }

    override fun internalFieldsIntoByteArray(byteArray: ByteArray?, startPointer: Int): Int {
        //the type definition field takes 6 bytes, only the first one is written
        var integerPointer = startPointer
        integerPointer = Converters.getIntIntoByteArray(this.typeDefinition, byteArray, integerPointer, 1)
        // One written byte plus five skipped gives the same six-byte header that parsing steps
        // over. The other five bytes in the array are left untouched.
        integerPointer += 5

        when (this.typeDefinition) {
        //from and to
            1 -> {
                integerPointer = Converters.getIntIntoByteArray(this.from, byteArray, integerPointer, 3)
                integerPointer = Converters.getIntIntoByteArray(this.to, byteArray, integerPointer, 3)
            }

            4 -> {
                integerPointer = Converters.getIntIntoByteArray(this.from, byteArray, integerPointer, 2)
                integerPointer = Converters.getIntIntoByteArray(this.to, byteArray, integerPointer, 2)
            }
        }

        return integerPointer
    }

    companion object {
        const val NAME = "Liste originärer Geltungsbereich"
    }
}
