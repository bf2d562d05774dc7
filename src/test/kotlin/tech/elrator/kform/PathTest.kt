/*
 * Tests path parsing and normalization, printing, resolution and relativization, containment by
 * wildcards, conversion from keys of any type, and JSON serialization as a plain string.
 */
package tech.elrator.kform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.elrator.kform.AbsolutePathFragment.CollectionEnd
import tech.elrator.kform.AbsolutePathFragment.Id
import tech.elrator.kform.AbsolutePathFragment.RecursiveWildcard
import tech.elrator.kform.AbsolutePathFragment.Wildcard

class PathTest {
    @Test
    fun parsesAndPrintsPaths() {
        // Empty and "." fragments are dropped, ".." removes the x before it, and "3" becomes a
        // numeric id.
        val path = AbsolutePath("/a//./x/../*/**/\$end/3")
        assertEquals(listOf(Id("a"), Wildcard, RecursiveWildcard, CollectionEnd, Id(3)), path.fragments)
        assertEquals("/a/*/**/\$end/3", path.toString())
        // A relative path keeps leading ".." it cannot cancel, and one reduced to nothing prints
        // ".".
        assertEquals("../../x/*", Path("../a/../../x/*").toString())
        assertEquals(".", Path("a/..").toString())
        assertEquals("/", AbsolutePath("a/..").toString())
        assertEquals(AbsolutePath("/b"), AbsolutePath("b"))
        // Going above the root is rejected, and a relative path starting with ".." cannot become
        // absolute.
        assertFailsWith<IllegalArgumentException> { AbsolutePath("/a/../..") }
        assertFailsWith<IllegalArgumentException> { AbsolutePath(Path("../a")) }
        // Equal by value across classes, so either can look the other up in a map.
        assertEquals<Path>(Path("/a/0"), AbsolutePath("/a/0"))
        assertEquals("v", hashMapOf(AbsolutePath("/a/0") to "v")[Path("/a/0")])
        // A relative a and an absolute /a differ, even with the same name.
        assertFalse(Path("a") == AbsolutePath("/a"))
    }

    @Test
    fun navigatesPaths() {
        val ab = AbsolutePath("/a/b")
        assertEquals(AbsolutePath("/a/c"), ab.resolve(Path("../c")))
        assertEquals(AbsolutePath("/a/b/c"), ab.resolve(Path("c")))
        assertEquals(AbsolutePath("/x"), ab.resolve(Path("/x")))
        assertFailsWith<IllegalArgumentException> { ab.resolve(Path("../../..")) }
        val target = AbsolutePath("/a/x/y")
        // relativeTo gives the way from ab to the target, and resolving it from ab gives the
        // target back.
        assertEquals(Path("../x/y"), target.relativeTo(ab))
        assertEquals(target, ab.resolve(target.relativeTo(ab)))
        assertEquals(Path("../.."), AbsolutePath.ROOT.relativeTo(ab))

        assertEquals(AbsolutePath("/a"), ab.parent())
        assertFailsWith<IllegalStateException> { AbsolutePath.ROOT.parent() }
        // parentPaths lists the ancestors nearest first, ending at the root.
        assertEquals(listOf(AbsolutePath("/a"), AbsolutePath.ROOT), ab.parentPaths())
        assertEquals(AbsolutePath("/a/b/**"), ab + Path.DESCENDANTS)
        assertEquals(AbsolutePath("/a/b/*/c"), ab.append(Wildcard, Id("c")))
        assertEquals(Path("*/x"), Path.CHILDREN + Id("x"))
        assertTrue(AbsolutePath("/a/*").hasAnyWildcard())
        assertFalse(AbsolutePath("/a/\$end").hasAnyWildcard())
    }

    @Test
    fun containsWhatItsWildcardsCover() {
        val descendants = AbsolutePath("/a/**")
        for (path in listOf("/a", "/a/0/x", "/a/*/x", "/a/**")) assertTrue(Path(path) in descendants, path)
        assertFalse(AbsolutePath("/b") in descendants)
        assertTrue(AbsolutePath("/a/\$end") in AbsolutePath("/a/*"))
        // "*" matches one fragment, "$end" included, but not "**"; a concrete path contains no
        // wildcard path.
        assertFalse(AbsolutePath("/a/**") in AbsolutePath("/a/*"))
        assertFalse(AbsolutePath("/a/*") in AbsolutePath("/a/b"))
        assertTrue(AbsolutePath("/a/b/c/d") in AbsolutePath("/**/c/**"))
        assertFalse(AbsolutePath("/a/b") in AbsolutePath("/a/b/*"))
    }

    @Test
    fun convertsKeysOfAnyType() {
        assertEquals(AbsolutePath("/x"), (Path("x") as Any).toAbsolutePath())
        assertEquals(AbsolutePath("/x"), ("/x" as Any).toAbsolutePath())
        // Only paths and strings convert; an Int key is rejected.
        assertFailsWith<IllegalArgumentException> { 5.toAbsolutePath() }
    }

    @Test
    fun serializesAsItsString() {
        val paths = listOf(AbsolutePath("/a/*/\$end"), AbsolutePath.ROOT)
        val json = Json.encodeToString(paths)
        // ${'$'} writes a literal dollar into the raw string, since each path is serialized as its
        // string.
        assertEquals("""["/a/*/${'$'}end","/"]""", json)
        assertEquals(paths, Json.decodeFromString<List<AbsolutePath>>(json))
    }
}
