/*
 * A multimap from paths to values, stored as a trie keyed by absolute path fragments, where every
 * put gets a fresh integer id. put walks or creates one node per fragment and records the entry on
 * the last node, plus an id-to-node index. Lookups walk the trie recursively, expanding Wildcard
 * and RecursiveWildcard fragments both in the query and in the stored paths; removal by path
 * expands only those in the query. The trie and nodesById must change together, and nodes left
 * with no children and no entries are pruned towards the root.
 */
package tech.elrator.kform.collections

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.Path
import tech.elrator.kform.toAbsolutePath

class PathTrie<T>(initialCapacity: Int = 100) : MutablePathMultimap<T> {

    private val rootNode = PathTrieNode<T>()
    /**
     * Maps each live entry id to the node holding it, so getEntry and removeEntry need no trie
     * walk; size counts these ids.
     */
    private val nodesById = HashMap<Int, PathTrieNode<T>>(initialCapacity)

    /**
     * Only ever incremented, and clear does not reset it, so a removed id is not handed out again.
     */
    private var nextEntryId = 0

    override val size get() = nodesById.size

    override fun toString(): String = toMap().toString()

    override fun containsPath(path: Path): Boolean =
            entriesImpl(path.toAbsolutePath()).any()

    override fun containsEntry(entryId: Int): Boolean =
            nodesById.containsKey(entryId)

    override fun containsValue(value: T): Boolean =
            entriesImpl(AbsolutePath.MATCH_ALL).any { it.value == value }

    override fun get(path: Path): Sequence<T> =
            entries(path).map { it.value }

    override fun getEntry(entryId: Int): PathTrieEntry<T>? =
            nodesById[entryId]?.let {
                // The !! relies on the rule that a node indexed under an id holds that id in its
                // entries.
                val entry = it.entries[entryId]!!
                PathTrieEntry(entry.first, entry.second, entryId)
            }

    override fun put(path: Path, value: T): Int {
        val absolutePath = path.toAbsolutePath()

        val currentId = nextEntryId++

        var curNode = rootNode
        // Missing nodes are created during the walk, so wildcard fragments in a stored path become
        // real child nodes that lookups treat specially.
        for (fragment in absolutePath) {
            var nextNode = curNode.childNodes[fragment]
            if (nextNode == null) {
                nextNode = curNode.newChildNode(fragment)
            }
            curNode = nextNode
        }
        nodesById[currentId] = curNode
        // Putting the same path twice leaves two entries on one node, with different ids.
        curNode.entries[currentId] = absolutePath to value
        return currentId
    }

    override fun remove(path: Path): List<PathTrieEntry<T>> {

        val removedEntries = ArrayList<PathTrieEntry<T>>()
        // Marks nodes already visited and collects them for cleanup afterwards, so the recursion
        // never removes from a childNodes map while that map is being iterated.
        val removeCache = mutableSetOf<PathTrieNode<T>>()

        remove(path.toAbsolutePath(), removedEntries, removeCache)

        // Bulk-clean up the nodes that are now empty
        removeCache.forEach { it.cleanUp() }

        return removedEntries
    }

    override fun removeEntry(entryId: Int): PathTrieEntry<T>? =
            nodesById[entryId]?.let {
                val entry = it.entries.remove(entryId)!!
                // Prunes this node and any ancestors that became empty.
                it.cleanUp()
                nodesById.remove(entryId)
                PathTrieEntry(entry.first, entry.second, entryId)
            }

    override fun clear() {
        // The root itself stays as the anchor for later puts.
        rootNode.clear()
        nodesById.clear()
    }

    // Each iteration starts its own cache, so the sequence can be iterated again
    override fun entries(path: Path): Sequence<PathTrieEntry<T>> = Sequence { entriesImpl(path.toAbsolutePath()).iterator() }

    // `cache` holds the nodes whose entries were already yielded, so that
    // wildcard matches reaching the same node do not yield duplicates
    private fun entriesImpl(path: AbsolutePath,
                            cache: MutableSet<PathTrieNode<T>> = mutableSetOf(),
                            i: Int = 0,
                            node: PathTrieNode<T> = rootNode): Sequence<PathTrieEntry<T>> = sequence {

        // Every fragment of the query has been matched on the way to this node.
        if (i == path.size) {
            // A node can be reached through several wildcard routes; the cache makes each node's
            // entries appear once per iteration.
            if (!cache.contains(node)) {
                cache.add(node)
                for ((id, pair) in node.entries) {
                    yield(PathTrieEntry(pair.first, pair.second, id))
                }
            }
        } else {
            val currentPathFragment = path[i]
            if (currentPathFragment == AbsolutePathFragment.RecursiveWildcard) {
                yieldAll(entriesImpl(path, cache, i + 1, node))
                yieldAll(
                        node.childNodes
                                .asSequence()
                                .filterNot { it.key == AbsolutePathFragment.RecursiveWildcard }
                                .flatMap { entriesImpl(path, cache, i, it.value) })
            } else if (currentPathFragment == AbsolutePathFragment.Wildcard) {
                // Consumes exactly one fragment; stored ** children are skipped here because the
                // final block handles them.
                yieldAll(
                        node.childNodes
                                .asSequence()
                                .filterNot { it.key === AbsolutePathFragment.RecursiveWildcard }
                                .flatMap { entriesImpl(path, cache, i + 1, it.value) })
            } else {
                yieldAll(
                        node.childNodes[currentPathFragment]
                                ?.let { entriesImpl(path, cache, i + 1, it) } ?: emptySequence())
                // Entries stored under a wildcard also match any concrete fragment
                yieldAll(
                        node.childNodes[AbsolutePathFragment.Wildcard]
                                ?.let { entriesImpl(path, cache, i + 1, it) } ?: emptySequence())
            }
        }
        // Entries stored under a recursive wildcard match any number of remaining fragments
        if (i <= path.size) {
            yieldAll(
                    node.childNodes[AbsolutePathFragment.RecursiveWildcard]
                            ?.let { wildcardNode ->
                                (i..path.size).asSequence()
                                        .flatMap { entriesImpl(path, cache, it, wildcardNode) }
                            }
                            ?: emptySequence())
        }
    }

    private fun remove(path: AbsolutePath,
                       removedEntries: MutableList<PathTrieEntry<T>>,
                       cache: MutableSet<PathTrieNode<T>>,
                       i: Int = 0,
                       node: PathTrieNode<T> = rootNode) {

        // The cache keeps a node reached by several query wildcards from being emptied twice.
        if (i == path.size) {
            if (!cache.contains(node)) {
                cache.add(node)
                if (node.entries.isNotEmpty()) {
                    node.entries.asSequence().forEach {
                        removedEntries.add(it.value.let { entry -> PathTrieEntry(entry.first, entry.second, it.key) })
                        nodesById.remove(it.key)
                    }
                    node.entries.clear()
                }
            }
        } else {
            val currentPathFragment = path[i]
            // Same zero-or-more expansion as in entriesImpl.
            if (currentPathFragment == AbsolutePathFragment.RecursiveWildcard) {
                remove(path, removedEntries, cache, i + 1, node)
                node.childNodes
                        .forEach {
                            remove(path, removedEntries, cache, i, it.value)
                        }
            } else if (currentPathFragment == AbsolutePathFragment.Wildcard) {
                node.childNodes
                        .asSequence()
                        .filterNot {
                            it.key == AbsolutePathFragment.RecursiveWildcard
                        }
                        .forEach {
                            remove(path, removedEntries, cache, i + 1, it.value)
                        }
            } else {
                // A concrete fragment follows only the child with that exact key.
                node.childNodes[currentPathFragment]
                        ?.let { remove(path, removedEntries, cache, i + 1, it) }
            }
        }
    }

    /**
     * parent and fragment let a node unlink itself from its parent; both are null only for the
     * root.
     */
    private class PathTrieNode<T>(val parent: PathTrieNode<T>? = null, val fragment: AbsolutePathFragment? = null) {

        val childNodes: MutableMap<AbsolutePathFragment, PathTrieNode<T>> =
                HashMap(CHILD_NODES_MAP_INITIAL_CAPACITY)
        /**
         * LinkedHashMap keeps entries at one node in insertion order when yielded.
         */
        val entries: MutableMap<Int, Pair<AbsolutePath, T>> = LinkedHashMap(ENTRIES_MAP_INITIAL_CAPACITY)

        fun newChildNode(fragment: AbsolutePathFragment): PathTrieNode<T> {
            val newNode = PathTrieNode<T>(this, fragment)
            childNodes[fragment] = newNode
            return newNode
        }

        fun clear() {
            childNodes.clear()
            entries.clear()
        }

        fun cleanUp() {
            // Stops at the root or at the first node still holding children or entries. Removing
            // the only entry at a/b drops b and then a.
            if (parent != null && childNodes.isEmpty() && entries.isEmpty()) {
                parent.childNodes.remove(this.fragment!!)
                parent.cleanUp()
            }
        }

        private companion object {
            const val CHILD_NODES_MAP_INITIAL_CAPACITY = 10
            const val ENTRIES_MAP_INITIAL_CAPACITY = 1
        }
    }
}
