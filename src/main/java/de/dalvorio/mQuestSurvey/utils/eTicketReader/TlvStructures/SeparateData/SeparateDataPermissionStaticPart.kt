/*
 * Parses a 0x85 record whose layout depends on the network passed in. For ZVON it finds an
 * embedded List and parses it. For MDV it reads five LocationIDs after a fixed 53-byte gap. Each
 * step passes its returned position to the next, so the order start, end, via1, via2, via3 must
 * match the byte layout. Only the MDV layout is written back.
 */
package de.dalvorio.mQuestSurvey.utils.eTicketReader.TlvStructures.SeparateData

import de.dalvorio.mQuestSurvey.utils.eTicketReader.TlvStructures.General.LocationID
import de.dalvorio.mQuestSurvey.utils.eTicketReader.TlvStructures.Network
import de.dalvorio.mQuestSurvey.utils.eTicketReader.TlvStructures.TLVParser

/**
 * Separate Daten – Berechtigung – Statischer produktspezifischer Teil
 */
internal class SeparateDataPermissionStaticPart(network: Network) : TLVParser(true, 0x85.toByte(), network) {
    /**
     * These are filled only for MDV and keep their defaults for ZVON.
     */
    val start: LocationID = LocationID()
    val end: LocationID = LocationID()
    val via1: LocationID = LocationID()
    val via2: LocationID = LocationID()
    val via3: LocationID = LocationID()

    /**
     * This is filled only for ZVON.
     */
    val list: List = List()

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
        when (this.network) {
            Network.ZVON -> {
                //the list starts at the first 0xDC tag in the data
                val startTicketList = byteArray?.indexOfFirst { it == 0xDC.toByte() }?.takeIf { it >= 0 }
                if (startTicketList != null)
                    integerPointer = list.parseField(byteArray, startTicketList)
            }

            Network.MDV -> {
                //skip the 53 bytes preceding the location IDs
                integerPointer += 53
                integerPointer = this.start.parseField(byteArray, integerPointer)
                integerPointer = this.end.parseField(byteArray, integerPointer)
                integerPointer = this.via1.parseField(byteArray, integerPointer)
                integerPointer = this.via2.parseField(byteArray, integerPointer)
                integerPointer = this.via3.parseField(byteArray, integerPointer)
            }
        }

        return integerPointer
    }

    override fun internalFieldsIntoByteArray(byteArray: ByteArray?, startPointer: Int): Int {
        var integerPointer = startPointer
        // For ZVON nothing is written and startPointer is returned, so the list never reaches the
        // output. For MDV the 53 skipped bytes are left as they were.
        if (this.network == Network.MDV) {
            integerPointer += 53
            integerPointer = this.start.fieldIntoByteArray(byteArray, integerPointer)
            integerPointer = this.end.fieldIntoByteArray(byteArray, integerPointer)
            integerPointer = this.via1.fieldIntoByteArray(byteArray, integerPointer)
            integerPointer = this.via2.fieldIntoByteArray(byteArray, integerPointer)
            integerPointer = this.via3.fieldIntoByteArray(byteArray, integerPointer)
        }
        return integerPointer
    }

    companion object {
        const val NAME = "Separate Daten – Berechtigung – Statischer produktspezifischer Teil"
    }
}
