package tech.elrator.kform.collections

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import tech.elrator.kform.AbsolutePath

class PathTrieTest {
    private fun trie() = mutablePathMultimapOf("/a/b" to 1, "/a/*" to 2, "/a/**" to 3, "/c" to 4, "/a/b" to 5)

    @Test
    fun matchesStoredAndQueriedWildcards() {
        val m = trie()
        assertEquals(setOf(1, 2, 3, 5), m["/a/b"].toSet())
        assertEquals(setOf(2, 3), m["/a/x"].toSet())
        // A stored `**` also matches the path it hangs from, and deeper ones.
        assertEquals(setOf(3), m["/a"].toSet())
        assertEquals(setOf(3), m["/a/x/y"].toSet())
        assertEquals(setOf(1, 2, 3, 5), m["/a/*"].toSet())
        assertEquals(setOf(1, 2, 3, 4, 5), m["/**"].toSet())
        assertFalse("/c/d" in m)
        // Entries report the path they were stored under, once each.
        assertEquals(listOf("/a/*", "/a/**"), m.entries("/a/x").map { it.path.toString() }.sorted().toList())
        assertEquals(
            mapOf(AbsolutePath("/a/b") to listOf(1, 5), AbsolutePath("/c") to listOf(4)),
            pathMultimapOf("/a/b" to 1, "/c" to 4, "/a/b" to 5).toMap(),
        )
        // Values at one path keep their put order, however often they are read.
        val p = pathMultimapOf("/a" to 1, "/b" to 2, "/c" to 3, "/p" to 10, "/p" to 20, "/p" to 30)
        val atP = p["/p"]
        assertEquals(listOf(3, 3), listOf(atP.count(), atP.toList().size))
        assertEquals(listOf(10, 20, 30), atP.toList())
        assertEquals(10, p.getOne("/p"))
    }

    @Test
    fun removesWhatTheQueryContains() {
        val m = trie()
        // A concrete query leaves the wildcard entries that match it.
        assertEquals(setOf(1, 5), m.remove("/a/b").map { it.value }.toSet())
        assertEquals(setOf(2, 3), m["/a/b"].toSet())

        val m2 = trie()
        // `*` removes every child but a stored `**`; `**` removes everything below.
        assertEquals(setOf(1, 2, 5), m2.remove("/a/*").map { it.value }.toSet())
        assertEquals(setOf(3, 4), m2.values.toSet())
        assertEquals(listOf(3), m2.remove("/a/**").map { it.value })
        assertEquals(1, m2.size)

        val id = m2.put("/c/*", 6)
        assertEquals(6, m2.removeEntry(id)?.value)
        assertFalse(m2.containsEntry(id))
        assertEquals(null, m2.removeEntry(id))
        assertEquals(listOf(4), m2["/c/**"].toList())
        m2.clear()
        assertTrue(m2.isEmpty())
    }
}
