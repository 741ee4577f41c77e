package de.dalvorio.mQuestSurvey.utils.eTicketReader.TlvStructures

/**
 * Network for wich the information is meant
 * Should be added to TLVParsers that differ between networks
 */
internal enum class Network {
    /**
     * Selects the per-network byte layout in parsers whose fields differ between networks, such as
     * SeparateDataPermissionStaticPart.
     */
    MDV,
    ZVON
}
