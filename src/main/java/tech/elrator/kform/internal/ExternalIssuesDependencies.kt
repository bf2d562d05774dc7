package tech.elrator.kform.internal

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.Path
import tech.elrator.kform.collections.MutablePathMultimap
import tech.elrator.kform.collections.mutablePathMultimapOf
import tech.elrator.kform.collections.set

/**
 * Keeps track of which external issues depend on which paths and on which external contexts.
 *
 * All public operations are guarded by a mutex.
 */
internal class ExternalIssuesDependencies {

   private val pathDependencies: MutablePathMultimap<LocatedValidationIssue> = mutablePathMultimapOf()
   private val externalContextDependencies: MutableMap<String, MutableSet<LocatedValidationIssue>> = mutableMapOf()

   /**
    * kotlinx Mutex is not reentrant, so the private helpers below never lock and must only run
    * from inside a withLock block.
    */
   private val mutex = Mutex()

   /**
    * Removes and returns the external issues that depend on [path], also removing
    * their external context dependencies.
    */
   suspend fun getAndRemoveExternalIssuesDependentOnPath(path: AbsolutePath): Set<LocatedValidationIssue> {
      return mutex.withLock {
         // Materialise the entries before removing them from the multimap
         val entriesToRemove = pathDependencies.entries(path).toList()
         for (entry in entriesToRemove) {
            pathDependencies.removeEntry(entry.id)
         }
         val issuesRemovedFromPathDependencies =
            entriesToRemove.mapTo(HashSet<LocatedValidationIssue>(entriesToRemove.size)) { it.value }
         for (externalIssue in issuesRemovedFromPathDependencies) {
            // Dropping the context entries keeps a later context lookup from returning issues
            // already handed out here.
            removeExternalContextDependencies(externalIssue)
         }
         issuesRemovedFromPathDependencies
      }
   }

   /**
    * Removes and returns the external issues that depend on [externalContext], also
    * removing their path dependencies.
    */
   suspend fun getAndRemoveExternalIssuesDependentOnExternalContext(externalContext: String): Set<LocatedValidationIssue> {
      return mutex.withLock {
         // An unknown context yields an empty set rather than null.
         val issuesRemovedFromExternalContextDependencies = externalContextDependencies.remove(externalContext) ?: emptySet()
         for (externalIssue in issuesRemovedFromExternalContextDependencies) {
            removePathDependencies(externalIssue)
         }
         issuesRemovedFromExternalContextDependencies
      }
   }

   /**
    * Adds the dependencies of the [externalIssues] to the dependency structures.
    */
   suspend fun addDependenciesOfExternalIssues(externalIssues: Iterable<LocatedValidationIssue>) {
         mutex.withLock {
         for (externalIssue in externalIssues) {
            for (dependency in dependencyPaths(externalIssue)) {
               pathDependencies[dependency] = externalIssue
            }
            for (dependency in externalIssue.externalContextDependencies) {
               // The set holds each issue at most once per context, however often it is added.
               externalContextDependencies.getOrPut(dependency) { mutableSetOf() }.add(externalIssue)
            }
         }
      }
   }

   /**
    * Removes the dependencies of the [externalIssues] from the dependency structures.
    */
   suspend fun removeDependenciesOfExternalIssues(externalIssues: Iterable<LocatedValidationIssue>) {
      mutex.withLock {
         for (externalIssue in externalIssues) {
            this.removePathDependencies(externalIssue)
            this.removeExternalContextDependencies(externalIssue)
         }
      }
   }

   /**
    * Returns the paths that the [externalIssue] depends on. If the issue depends on
    * descendants, the descendants of the issue's path are included as well.
    */
   private fun dependencyPaths(externalIssue: LocatedValidationIssue): Set<AbsolutePath> {
      // toMutableSet builds a new set, so adding the descendants path below leaves the issue's own
      // dependencies untouched.
      val paths = externalIssue.dependencies.toMutableSet()
      // if the issue depends on the descendants of its path,
      // we need to add those descendants to the dependencies
      if (externalIssue.dependsOnDescendants) {
         // Adds a single path that stands for every descendant of the issue's path, not each
         // descendant individually.
         paths += externalIssue.path + Path.DESCENDANTS
      }
      return paths
   }

   /**
    * Removes the path dependencies of the [externalIssue] from the path dependencies
    * structure.
    */
   private fun removePathDependencies(externalIssue: LocatedValidationIssue) {
      for (path in dependencyPaths(externalIssue)) {
         // Only entries holding this exact issue are removed, so other issues depending on the
         // same path keep theirs. The entries are listed first, so removal does not disturb iteration.
         val entriesToRemove = pathDependencies.entries(path).filter { it.value == externalIssue }.toList()
         for (entry in entriesToRemove) {
            pathDependencies.removeEntry(entry.id)
         }
      }
   }

   /**
    * Removes the external context dependencies of the [externalIssue] from the
    * external context dependencies structure.
    */
   private fun removeExternalContextDependencies(externalIssue: LocatedValidationIssue) {
      for (dependency in externalIssue.externalContextDependencies) {
         // A context with no recorded set is skipped.
         externalContextDependencies[dependency]?.remove(externalIssue)
      }
   }
}
