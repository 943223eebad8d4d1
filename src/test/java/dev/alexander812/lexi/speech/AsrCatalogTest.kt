/*
 * Checks the catalog rules that the asserts show: language lookup is case-sensitive, English gets
 * its own model ahead of the multilingual one, a null or unknown id falls back to the English
 * entry, and archive URLs end in /asr-models/<name>.tar.bz2.
 */
package dev.alexander812.lexi.speech

import org.junit.Assert.*
import org.junit.Test

class AsrCatalogTest {
    @Test
    fun catalogRules() {
        assertEquals(listOf(ASR_EN_ENTRY, ASR_MULTILINGUAL_ENTRY), preferredAsrEntries("en"))
        assertEquals(listOf(ASR_MULTILINGUAL_ENTRY), preferredAsrEntries("ru"))
        assertEquals(listOf<AsrEntry>(), preferredAsrEntries("EN"))
        assertEquals(ASR_MULTILINGUAL_ENTRY, findAsrEntryById(ASR_MULTILINGUAL_ENTRY.id))
        assertEquals(ASR_EN_ENTRY, findAsrEntryById(null))
        assertEquals(ASR_EN_ENTRY, findAsrEntryById("unknown"))
        assertTrue(asrArchiveUrl(ASR_EN_ENTRY).endsWith("/asr-models/${ASR_EN_ENTRY.archiveName}.tar.bz2"))
        assertEquals(listOf("tiny-encoder.int8.onnx", "tiny-decoder.int8.onnx", "tiny-tokens.txt"), ASR_MULTILINGUAL_ENTRY.files)
    }
}
