package unnamed

/**
 * Datenklasse, um einen Eintrag im Protokollstapel zu repräsentieren.
 *
 * @property aufgabenr Nummer des Diagramms bzw. der Aufgabe.
 * @property fahrlehrernr Nummer des Fahrlehrers.
 * @property schuelernr Nummer des Schülers.
 * @property was Beschreibung des Ereignisses.
 * @property zeit Zeitpunkt als formatierter String.
 * @property sync Zeigt an, ob der Eintrag bereits synchronisiert wurde.
 */
data class ProtokollEintrag(
    val aufgabenr: Long,
    val fahrlehrernr: Long,
    val schuelernr: Long,
    val was: String,
    val zeit: String,
    val sync: Boolean
)
