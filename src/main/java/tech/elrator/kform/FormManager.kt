package tech.elrator.kform

import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.elrator.kform.collections.PathMultimap
import tech.elrator.kform.internal.Action
import tech.elrator.kform.internal.ActionManager
import tech.elrator.kform.internal.ComputedValueDependencyInfo
import tech.elrator.kform.internal.ExternalContextComputedValueDependantInfo
import tech.elrator.kform.internal.ExternalContextValidationDependantInfo
import tech.elrator.kform.internal.ExternalIssuesDependencies
import tech.elrator.kform.internal.FormManagerEventsBus
import tech.elrator.kform.internal.ObservedComputedValueDependencyInfo
import tech.elrator.kform.internal.ObservedValidationDependencyInfo
import tech.elrator.kform.internal.OverriddenActionException
import tech.elrator.kform.internal.INITIAL_VALUE
import tech.elrator.kform.internal.UNINITIALIZED
import tech.elrator.kform.internal.ValidationDaemon
import tech.elrator.kform.internal.ValidationDependencyInfo
import tech.elrator.kform.internal.buildValidationDependencies
import tech.elrator.kform.internal.buildObservedValidationDependencies
import tech.elrator.kform.internal.buildExternalContextValidationDependencies
import tech.elrator.kform.internal.buildComputedValueDependencies
import tech.elrator.kform.internal.buildObservedComputedValueDependencies
import tech.elrator.kform.internal.buildExternalContextComputedValueDependencies
import tech.elrator.kform.internal.schemaInfoImpl
import tech.elrator.kform.internal.actions.AddExternalIssuesAction
import tech.elrator.kform.internal.actions.GetAction
import tech.elrator.kform.internal.actions.GetCloneAction
import tech.elrator.kform.internal.actions.GetExternalContextAction
import tech.elrator.kform.internal.actions.HasAction
import tech.elrator.kform.internal.actions.InfoAction
import tech.elrator.kform.internal.actions.IsDirtyAction
import tech.elrator.kform.internal.actions.IsTouchedAction
import tech.elrator.kform.internal.actions.RemoveAction
import tech.elrator.kform.internal.actions.RemoveExternalContextAction
import tech.elrator.kform.internal.actions.RemoveExternalIssuesAction
import tech.elrator.kform.internal.actions.SetAction
import tech.elrator.kform.internal.actions.SetDirtyAction
import tech.elrator.kform.internal.actions.SetExternalContextAction
import tech.elrator.kform.internal.actions.SetPristineAction
import tech.elrator.kform.internal.actions.SetTouchedAction
import tech.elrator.kform.internal.actions.SetUntouchedAction
import tech.elrator.kform.internal.actions.StartValidationDaemonAction
import tech.elrator.kform.internal.actions.StopValidationDaemonAction
import tech.elrator.kform.internal.actions.ValidateAction
import tech.elrator.kform.internal.actions.ValueInfoAction

/**
 * A manager that handles a form described by [formSchema].
 *
 * When [autoInit] is set, the manager is initialized on construction: the form value is set to [initialValue] and,
 * if the validation mode is [ValidationMode.Auto], automatic validation is started.
 */
class FormManager @JvmOverloads constructor(
    internal val formSchema: Schema<*>,
    private val initialValue: Any?,
    externalContexts: Map<String, Any>? = null,
    validationMode: ValidationMode = ValidationMode.Auto,
    coroutineContext: CoroutineContext = Dispatchers.Default,
    autoInit: Boolean = true
) {
    /**
     * Creates a form manager using [INITIAL_VALUE] as the initial value.
     */
    @JvmOverloads
    constructor(
        formSchema: Schema<*>,
        externalContexts: Map<String, Any>? = null,
        validationMode: ValidationMode = ValidationMode.Auto,
        coroutineContext: CoroutineContext = Dispatchers.Default,
        autoInit: Boolean = true
    ) : this(formSchema, INITIAL_VALUE, externalContexts, validationMode, coroutineContext, autoInit)

    companion object {
        internal val logger = KotlinLogging.logger {}
    }

    /**
     * Dependency maps depend only on the schema. They are built once at construction and are kept
     * across destroy and re-init.
     */
    internal val validationDependencies: PathMultimap<ValidationDependencyInfo> =
        buildValidationDependencies(formSchema).also { logger.debug { "Validation dependencies: $it" } }
    internal val validationObservedDependencies: PathMultimap<ObservedValidationDependencyInfo> =
        buildObservedValidationDependencies(formSchema).also { logger.debug { "Observed validation dependencies: $it" } }
    internal val externalContextValidationDependencies: Map<String, List<ExternalContextValidationDependantInfo>> =
        buildExternalContextValidationDependencies(this.formSchema).also { logger.debug { "External context validation dependencies: $it" } }
    internal val externalIssuesDependencies = ExternalIssuesDependencies()
    internal val computedValueDependencies: PathMultimap<ComputedValueDependencyInfo> =
        buildComputedValueDependencies(formSchema).also { logger.debug { "Computed value dependencies: $it" } }
    internal val computedValueObservedDependencies: PathMultimap<ObservedComputedValueDependencyInfo> =
        buildObservedComputedValueDependencies(formSchema).also { logger.debug { "Observed computed value dependencies: $it" } }
    internal val externalContextComputedValueDependencies: Map<String, List<ExternalContextComputedValueDependantInfo>> =
        buildExternalContextComputedValueDependencies(formSchema).also { logger.debug { "External context computed value dependencies: $it" } }

    /**
     * Assigned by syncInit and replaced on each re-init after destroy. Reading them before the
     * first init throws.
     */
    internal lateinit var supervisorJob: CompletableJob
    internal lateinit var scope: CoroutineScope
    private lateinit var actionManager: ActionManager
    internal lateinit var eventsBus: FormManagerEventsBus

    /**
     * Created once and reused across re-inits. destroy stops it and syncInit starts it again
     * through an action.
     */
    private val validationDaemon = ValidationDaemon(this)

    /**
     * A sentinel rather than null, because null can be a legitimate form value. destroy resets the
     * value to this sentinel.
     */
    internal var formValue: Any? = UNINITIALIZED
    internal var formState: State? = null
    internal var externalContexts: HashMap<String, Any> = hashMapOf()

    private val initMutex: Mutex = Mutex()

    /**
     * initted and the two deferreds are read and replaced only while initMutex is held.
     */
    private var initted = false
    private var subscribable = CompletableDeferred<Unit>()
    private var initialized = CompletableDeferred<Unit>()

    init {
        // The mutex is new here, so tryLock always succeeds. It is used because it does not
        // suspend and can run inside a constructor. While it is held, a concurrent init or destroy
        // waits.
        if (autoInit && initMutex.tryLock()) {
            syncInit(
                externalContexts,
                validationMode,
                coroutineContext
            )
            initMutex.unlock()
        }
    }

    private fun syncInit(
        externalContexts: Map<String, Any>?,
        validationMode: ValidationMode,
        coroutineContext: CoroutineContext
    ) {
        // Makes init idempotent: a second init, or init after autoInit, does nothing until destroy
        // resets initted.
        if (initted) {
            return
        }
        initted = true
        supervisorJob = SupervisorJob()
        scope = CoroutineScope(coroutineContext + supervisorJob + CoroutineName("Form manager"))
        actionManager = ActionManager(scope)
        eventsBus = FormManagerEventsBus()
        if (externalContexts != null) {
            this.externalContexts.putAll(externalContexts)
        }

        // Subscribing only needs eventsBus, which already exists at this point. Subscribers can
        // therefore attach before the initial value is set, while value operations still wait for
        // initialized.
        subscribable.complete(Unit)
        // Captures this run's deferred because destroy replaces the initialized field with a fresh
        // one. Completing the captured instance means a stale run never completes the deferred of
        // a later init.
        val completableInitialized = initialized
        // Initialization runs asynchronously in the form scope, so the constructor returns before
        // the form value is set. Public methods wait on initialized before scheduling work. When
        // the job completes normally, with an error, or by cancellation, syncInitCompleted runs,
        // so waiters are released in every case.
        scope.launch {
            // A null parent path, schema and fragment mean the root value is set, the same form
            // the root branch of set uses.
            scheduleActionAndAwait(SetAction(this@FormManager, null, null, null, initialValue))
            if (validationMode == ValidationMode.Auto) {
                scheduleActionAndAwait(StartValidationDaemonAction(this@FormManager, validationDaemon))
            }
            // Completed only after the daemon start has finished, so in Auto mode callers never
            // see an initialized form without automatic validation running.
            completableInitialized.complete(Unit)
            logger.debug { "Initialized form manager" }
        }.invokeOnCompletion { ex -> syncInitCompleted(completableInitialized, ex) }
    }

    /**
     * Explicitly initializes the form manager. Useful if the constructor was called with `autoInit = false`.
     */
    suspend fun init(
        externalContexts: Map<String, Any>? = null,
        validationMode: ValidationMode = ValidationMode.Auto,
        coroutineContext: CoroutineContext = Dispatchers.Default
    ) {
        initMutex.withLock {
            syncInit(
                externalContexts,
                validationMode,
                coroutineContext
            )
        }
    }

    /**
     * Destroys the form manager.
     */
    suspend fun destroy() {
        initMutex.withLock {
            if (!initted) {
                return
            }
            initted = false
            // Teardown must finish even if the caller of destroy is cancelled. Otherwise the scope
            // could be left half-cancelled, or the state left uncleared, with initted already
            // false.
            withContext(NonCancellable) {
                val exception = CancellationException("Destroyed form manager.")
                // Waiters on the current deferreds resume with this CancellationException. The
                // fields are then replaced, so calls made after destroy suspend until the next
                // init instead of failing forever.
                subscribable.completeExceptionally(exception)
                subscribable = CompletableDeferred()
                initialized.completeExceptionally(exception)
                initialized = CompletableDeferred()
                scope.cancel(exception)
                // Waits for every running action and the init job to end before the state is
                // cleared below, so no action writes formValue after it is reset.
                supervisorJob.join()
                // Stopped after the scope's jobs have ended, so no running action restarts it.
                validationDaemon.stop()
                formValue = UNINITIALIZED
                formState = null
                externalContexts.clear()
                logger.debug { "Destroyed form manager" }
            }
        }
    }

    /**
     * Throws the stored exception if initialization failed or the manager was destroyed while
     * waiting.
     */
    private suspend fun awaitInitialization() {
        initialized.await()
    }

    /**
     * Completes as soon as syncInit has created the events bus, before the initial value is set.
     */
    private suspend fun awaitSubscribable() {
        subscribable.await()
    }

    /**
     * Returns the action without awaiting it, so callers can queue several actions and await them
     * afterwards.
     */
    internal suspend fun <TResult, TAction : Action<TResult>> scheduleAction(action: TAction): TAction {
        actionManager.scheduleAction(action)
        return action
    }

    /**
     * The result is produced by the action manager, in schedule order relative to other actions.
     */
    internal suspend fun <TResult, TAction : Action<TResult>> scheduleActionAndAwait(action: TAction): TResult {
        return scheduleAction(action).await()
    }

    /**
     * Available without waiting for initialization, because the daemon exists from construction.
     */
    fun getAutoValidationStatus(): StateFlow<AutoValidationStatus> {
        return validationDaemon.status
    }

    /**
     * Sets the validation mode.
     */
    suspend fun setValidationMode(validationMode: ValidationMode) {
        // Waiting first ensures the start or stop is queued after the initialization actions, so
        // an earlier Auto start cannot override this mode.
        awaitInitialization()
        val action = if (validationMode == ValidationMode.Auto) {
            StartValidationDaemonAction(this, validationDaemon)
        } else {
            StopValidationDaemonAction(this, validationDaemon)
        }
        scheduleActionAndAwait(action)
    }

    /**
     * Binds the top-level function to this form's schema.
     */
    private fun schemaInfoImpl(path: AbsolutePath) = schemaInfoImpl(formSchema, path)

    private fun validatePath(path: AbsolutePath) {
        // any() stops at the first matching schema, so the sequence is not fully traversed.
        if (!schemaInfoImpl(path).any()) {
            throw InvalidPathException(path, "No schema path matches this path.")
        }
    }

    /**
     * Checks if the path is a valid schema path.
     */
    fun isValidPath(path: Path): Boolean {
        return schemaInfoImpl(path.toAbsolutePath()).any()
    }

    /**
     * Checks if the path is a valid schema path.
     */
    fun isValidPath(path: String): Boolean {
        return isValidPath(AbsolutePath(path))
    }

    /**
     * Returns information about the schemas of the [formSchema] matching [path].
     */
    fun schemaInfo(path: Path = AbsolutePath.MATCH_ALL): Sequence<SchemaInfo<*>> {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        return schemaInfoImpl(absolutePath)
    }

    /**
     * Returns information about the schemas of the [formSchema] matching [path].
     */
    fun schemaInfo(path: String): Sequence<SchemaInfo<*>> {
        return schemaInfo(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Passes information about each value at [path] to [infoHandler] and returns its result.
     */
    suspend fun <TResult> valueInfo(
        path: Path = AbsolutePath.MATCH_ALL,
        infoHandler: suspend (flow: Flow<ValueInfo<*>>) -> TResult
    ): TResult {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        return scheduleActionAndAwait(ValueInfoAction(this, absolutePath, infoHandler))
    }

    /**
     * (Suspending)
     *
     * Passes information about each value at [path] to [infoHandler] and returns its result.
     */
    suspend fun <TResult> valueInfo(
        path: String,
        infoHandler: suspend (flow: Flow<ValueInfo<*>>) -> TResult
    ): TResult {
        return valueInfo(AbsolutePath(path), infoHandler)
    }

    /**
     * (Suspending)
     *
     * Passes information about each value at [path], including its state, to [infoHandler] and returns its result.
     */
    suspend fun <TResult> info(
        path: Path = AbsolutePath.MATCH_ALL,
        infoHandler: suspend (flow: Flow<Info<*>>) -> TResult
    ): TResult {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        return scheduleActionAndAwait(InfoAction(this, absolutePath, infoHandler))
    }

    /**
     * (Suspending)
     *
     * Passes information about each value at [path], including its state, to [infoHandler] and returns its result.
     */
    suspend fun <TResult> info(
        path: String,
        infoHandler: suspend (flow: Flow<Info<*>>) -> TResult
    ): TResult {
        return info(AbsolutePath(path), infoHandler)
    }

    /**
     * Returns the schema at the path. If the path matches more than one schema an [InvalidPathException] is thrown.
     */
    fun schema(path: Path = AbsolutePath.ROOT): Schema<*> {
        val absolutePath = path.toAbsolutePath()
        return try {
            // single() throws IllegalArgumentException only for several matches. Zero matches
            // never reach here, because schemaInfo's validatePath throws first.
            schemaInfo(absolutePath).single().schema
        } catch (e: IllegalArgumentException) {
            throw InvalidPathException(absolutePath, "Path matches more than one schema path.")
        }
    }

    fun schema(path: String): Schema<*> {
        return schema(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Returns whether a value exists at [path].
     */
    suspend fun has(path: Path): Boolean {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        return scheduleActionAndAwait(HasAction(this, absolutePath))
    }

    /**
     * (Suspending)
     *
     * Returns whether a value exists at [path].
     */
    suspend fun has(path: String): Boolean {
        return has(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Passes the value at [path] to [valueHandler] and returns its result. The path cannot contain wildcards.
     *
     * By default, the value at the root of the form is used.
     */
    suspend fun <T, TResult> get(
        path: Path = AbsolutePath.ROOT,
        valueHandler: suspend (T) -> TResult
    ): TResult {
        val absolutePath = path.toAbsolutePath()
        // Wildcards are rejected before the schema check, because a wildcard path can match
        // schemas yet does not name a single value.
        if (absolutePath.hasAnyWildcard()) {
            throw InvalidPathException(absolutePath, "Path cannot contain wildcards.")
        }
        validatePath(absolutePath)
        awaitInitialization()
        return scheduleActionAndAwait(GetAction(this, absolutePath, valueHandler))
    }

    /**
     * (Suspending)
     *
     * Passes the value at [path] to [valueHandler] and returns its result. The path cannot contain wildcards.
     */
    suspend fun <T, TResult> get(
        path: String,
        valueHandler: suspend (T) -> TResult
    ): TResult {
        return get(AbsolutePath(path), valueHandler)
    }

    /**
     * (Suspending)
     *
     * Returns a clone of the value at [path]. The path cannot contain wildcards.
     *
     * By default, returns a clone of the value at the root of the form.
     */
    suspend fun <T> getClone(path: Path = AbsolutePath.ROOT): T {
        val absolutePath = path.toAbsolutePath()
        if (absolutePath.hasAnyWildcard()) {
            throw InvalidPathException(absolutePath, "Path cannot contain wildcards.")
        }
        validatePath(absolutePath)
        awaitInitialization()
        return scheduleActionAndAwait(GetCloneAction(this, absolutePath))
    }

    /**
     * (Suspending)
     *
     * Returns a clone of the value at [path]. The path cannot contain wildcards.
     */
    suspend fun <T> getClone(path: String): T {
        return getClone(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Sets [toSet] at [path]. A trailing recursive wildcard refers to its parent path.
     *
     * By default, sets the value at the root of the form.
     */
    suspend fun set(path: Path = AbsolutePath.ROOT, toSet: Any?) {
        val absolutePath = path.toAbsolutePath()
        val normalizedPath = if (absolutePath.lastFragment is AbsolutePathFragment.RecursiveWildcard) {
            absolutePath.parent()
        } else {
            absolutePath
        }
        validatePath(normalizedPath)
        awaitInitialization()
        // Every action is scheduled before any is awaited, so they are queued together.
        val scheduled = mutableListOf<SetAction>()
        // The root has no parent, so a single root-level action is used.
        if (normalizedPath.isRoot()) {
            scheduled.add(scheduleAction(SetAction(this, null, null, null, toSet)))
        } else {
            val fragment = normalizedPath.lastFragment
            val parentPath = normalizedPath.parent()
            // The parent path may contain wildcards and match several schema paths. One SetAction
            // is scheduled per matched parent schema, each targeting the same last fragment.
            for ((parentSchema, _, parentQueriedPath) in schemaInfo(parentPath)) {
                @Suppress("UNCHECKED_CAST")
                scheduled.add(
                    scheduleAction(
                        SetAction(
                            this,
                            parentQueriedPath,
                            parentSchema as ParentSchema<Any?>,
                            fragment,
                            toSet
                        )
                    )
                )
            }
        }

        for (action in scheduled) {
            try {
                action.await()
            } catch (e: OverriddenActionException) {
                continue
            }
        }
    }

    /**
     * (Suspending)
     *
     * Sets [toSet] at [path]. A trailing recursive wildcard refers to its parent path.
     */
    suspend fun set(path: String, toSet: Any?) {
        set(AbsolutePath(path), toSet)
    }

    /**
     * (Suspending)
     *
     * Resets the value at [path] to its initial value.
     *
     * By default, resets the value at the root of the form.
     */
    suspend fun reset(path: Path = AbsolutePath.ROOT) {
        set(path, INITIAL_VALUE)
    }

    /**
     * (Suspending)
     *
     * Resets the value at [path] to its initial value.
     */
    suspend fun reset(path: String) {
        reset(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Removes the value at [path] from its parent collection. The schemas of the parent path must be collection
     * schemas. A trailing recursive wildcard refers to its parent path. The root value cannot be removed.
     */
    suspend fun remove(path: Path) {
        val absolutePath = path.toAbsolutePath()
        val normalizedPath = if (absolutePath.lastFragment is AbsolutePathFragment.RecursiveWildcard) {
            absolutePath.parent()
        } else {
            absolutePath
        }
        // Checked before validatePath so removing the root reports the specific reason.
        if (normalizedPath.isRoot()) {
            throw InvalidPathException(normalizedPath, "Cannot remove root value.")
        }
        validatePath(normalizedPath)
        val parentPath = normalizedPath.parent()
        val parentSchemasInfo = schemaInfo(parentPath)

        // All parent schemas are checked before anything is scheduled, so a single non-collection
        // parent makes the call fail without changing the form.
        for ((parentSchema, _, parentQueriedPath) in parentSchemasInfo) {
            if (parentSchema !is CollectionSchema<*, *>) {
                throw InvalidPathException(
                    normalizedPath,
                    "Schema at '$parentQueriedPath' is not a collection schema."
                )
            }
        }

        // Waiting happens after all path checks, so invalid input fails without waiting for
        // initialization.
        awaitInitialization()

        val scheduled = mutableListOf<RemoveAction>()
        // The path was checked not to be root, so it has a last fragment.
        val fragment = normalizedPath.lastFragment!!
        for ((parentSchema, _, parentQueriedPath) in parentSchemasInfo) {
            @Suppress("UNCHECKED_CAST")
            scheduled.add(
                scheduleAction(
                    RemoveAction(
                        this,
                        parentQueriedPath,
                        parentSchema as CollectionSchema<Any?, Any?>,
                        fragment
                    )
                )
            )
        }

        for (action in scheduled) {
            try {
                action.await()
            } catch (e: OverriddenActionException) {
                continue
            }
        }
    }

    /**
     * (Suspending)
     *
     * Removes the value at [path] from its parent collection.
     */
    suspend fun remove(path: String) {
        remove(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Passes the external context with the given name to [externalContextHandler] and returns its result.
     */
    suspend fun <T, TResult> getExternalContext(
        externalContextName: String,
        externalContextHandler: suspend (T) -> TResult
    ): TResult {
        awaitInitialization()
        return scheduleActionAndAwait(
            GetExternalContextAction(
                this,
                externalContextName,
                externalContextHandler
            )
        )
    }

    /**
     * (Suspending)
     *
     * Sets the external context with the given name.
     */
    suspend fun <T> setExternalContext(externalContextName: String, externalContext: T): T {
        awaitInitialization()
        return scheduleActionAndAwait(SetExternalContextAction(this, externalContextName, externalContext))
    }

    /**
     * (Suspending)
     *
     * Removes the external context with the given name.
     */
    suspend fun <T> removeExternalContext(externalContextName: String): T {
        awaitInitialization()
        return scheduleActionAndAwait(RemoveExternalContextAction(this, externalContextName))
    }

    /**
     * (Suspending)
     *
     * Validates the values at [path], passing the issues to [issuesHandler], and returns its result.
     */
    suspend fun <TResult> validate(
        path: Path = AbsolutePath.MATCH_ALL,
        issuesHandler: suspend (flow: Flow<LocatedValidationIssue>) -> TResult
    ): TResult {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        return scheduleActionAndAwait(ValidateAction(this, absolutePath, issuesHandler))
    }

    /**
     * (Suspending)
     *
     * Validates the values at [path], passing the issues to [issuesHandler], and returns its result.
     */
    suspend fun <TResult> validate(
        path: String,
        issuesHandler: suspend (flow: Flow<LocatedValidationIssue>) -> TResult
    ): TResult {
        return validate(AbsolutePath(path), issuesHandler)
    }

    /**
     * (Suspending)
     *
     * Validates the values at [path] and returns a list of the issues found.
     */
    suspend fun validate(path: Path = AbsolutePath.MATCH_ALL): List<LocatedValidationIssue> =
        validate(path) { issues -> issues.toList() }

    /**
     * (Suspending)
     *
     * Validates the values at [path] and returns a list of the issues found.
     */
    suspend fun validate(path: String): List<LocatedValidationIssue> = validate(AbsolutePath(path))

    /**
     * (Suspending)
     *
     * Validates the values at [path] and returns true if no issues were found.
     */
    suspend fun isValid(path: Path = AbsolutePath.MATCH_ALL): Boolean =
        validate(path) { issues -> issues.firstOrNull() == null }

    /**
     * (Suspending)
     *
     * Validates the values at [path] and returns true if no issues were found.
     */
    suspend fun isValid(path: String): Boolean = isValid(AbsolutePath(path))

    /**
     * (Suspending)
     *
     * Adds external validation issues.
     */
    suspend fun addExternalIssues(issues: Iterable<LocatedValidationIssue>) {
        // Every issue path and dependency path is checked before anything is scheduled, so one
        // invalid path rejects the whole batch.
        for (issue in issues) {
            validatePath(issue.path)
            for (dependency in issue.dependencies) {
                validatePath(dependency)
            }
        }
        awaitInitialization()
        scheduleActionAndAwait(AddExternalIssuesAction(this, issues))
    }

    /**
     * (Suspending)
     *
     * Removes external validation issues at [path], optionally only those with the given [code].
     */
    suspend fun removeExternalIssues(path: Path = AbsolutePath.MATCH_ALL, code: String? = null) {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        scheduleActionAndAwait(RemoveExternalIssuesAction(this, absolutePath, code))
    }

    /**
     * (Suspending)
     *
     * Removes external validation issues at [path], optionally only those with the given [code].
     */
    suspend fun removeExternalIssues(path: String, code: String? = null) {
        removeExternalIssues(AbsolutePath(path), code)
    }

    /**
     * (Suspending)
     *
     * Returns whether the values at [path] are dirty.
     */
    suspend fun isDirty(path: Path = AbsolutePath.ROOT): Boolean {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        return scheduleActionAndAwait(IsDirtyAction(this, absolutePath))
    }

    /**
     * (Suspending)
     *
     * Returns whether the values at [path] are dirty.
     */
    suspend fun isDirty(path: String): Boolean {
        return isDirty(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Returns whether the values at [path] are pristine, i.e. not dirty.
     */
    suspend fun isPristine(path: Path = AbsolutePath.ROOT): Boolean {
        // Defaults to the root, like isDirty, so it covers the whole form.
        return !isDirty(path)
    }

    /**
     * (Suspending)
     *
     * Returns whether the values at [path] are pristine, i.e. not dirty.
     */
    suspend fun isPristine(path: String): Boolean {
        return isPristine(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Marks the values at [path] as dirty.
     */
    suspend fun setDirty(path: Path = AbsolutePath.MATCH_ALL) {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        scheduleActionAndAwait(SetDirtyAction(this, absolutePath))
    }

    /**
     * (Suspending)
     *
     * Marks the values at [path] as dirty.
     */
    suspend fun setDirty(path: String) {
        setDirty(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Marks the values at [path] as pristine.
     */
    suspend fun setPristine(path: Path = AbsolutePath.ROOT) {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        scheduleActionAndAwait(SetPristineAction(this, absolutePath))
    }

    /**
     * (Suspending)
     *
     * Marks the values at [path] as pristine.
     */
    suspend fun setPristine(path: String) {
        setPristine(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Returns whether the values at [path] are touched.
     */
    suspend fun isTouched(path: Path = AbsolutePath.ROOT): Boolean {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        return scheduleActionAndAwait(IsTouchedAction(this, absolutePath))
    }

    /**
     * (Suspending)
     *
     * Returns whether the values at [path] are touched.
     */
    suspend fun isTouched(path: String): Boolean {
        return isTouched(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Returns whether the values at [path] are untouched.
     */
    suspend fun isUntouched(path: Path = AbsolutePath.ROOT): Boolean {
        return !isTouched(path)
    }

    /**
     * (Suspending)
     *
     * Returns whether the values at [path] are untouched.
     */
    suspend fun isUntouched(path: String): Boolean {
        return isUntouched(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Marks the values at [path] as touched.
     */
    suspend fun setTouched(path: Path = AbsolutePath.MATCH_ALL) {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        scheduleActionAndAwait(SetTouchedAction(this, absolutePath))
    }

    /**
     * (Suspending)
     *
     * Marks the values at [path] as touched.
     */
    suspend fun setTouched(path: String) {
        setTouched(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Marks the values at [path] as untouched.
     */
    suspend fun setUntouched(path: Path = AbsolutePath.ROOT) {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        awaitInitialization()
        scheduleActionAndAwait(SetUntouchedAction(this, absolutePath))
    }

    /**
     * (Suspending)
     *
     * Marks the values at [path] as untouched.
     */
    suspend fun setUntouched(path: String) {
        setUntouched(AbsolutePath(path))
    }

    /**
     * (Suspending)
     *
     * Subscribes to the form or the part of it described by [path]. Form manager events are provided to
     * [eventHandler]. The subscription can be cancelled by invoking the returned suspending lambda.
     */
    suspend fun subscribe(
        path: Path = AbsolutePath.MATCH_ALL,
        onSubscription: (suspend () -> Unit)? = null,
        eventHandler: suspend (FormManagerEvent<*>) -> Unit
    ): suspend () -> Unit {
        val absolutePath = path.toAbsolutePath()
        validatePath(absolutePath)
        // Waits only until the manager can accept subscriptions, not until initialization
        // finishes, so early events can be observed.
        awaitSubscribable()
        return eventsBus.subscribe(absolutePath, onSubscription, eventHandler)
    }

    /**
     * (Suspending)
     *
     * Subscribes to the form or the part of it described by [path]. Form manager events are provided to
     * [eventHandler]. The subscription can be cancelled by invoking the returned suspending lambda.
     */
    suspend fun subscribe(
        path: String,
        onSubscription: (suspend () -> Unit)? = null,
        eventHandler: suspend (FormManagerEvent<*>) -> Unit
    ): suspend () -> Unit {
        return subscribe(AbsolutePath(path), onSubscription, eventHandler)
    }

    private fun syncInitCompleted(
        completableInitialized: CompletableDeferred<Unit>,
        ex: Throwable?
    ) {
        // ex is null on normal completion, and the deferred was already completed inside the job.
        // After destroy, the deferred is already completed exceptionally, and this second
        // completion has no effect.
        if (ex != null) {
            completableInitialized.completeExceptionally(ex)
            if (ex is CancellationException) {
                // Cancellation is expected when destroy interrupts a pending initialization, so it
                // is logged only at debug level.
                logger.debug { "Cancelled initialization of form manager ($ex)" }
            } else {
                logger.error(ex) { "Failed to initialize form manager" }
            }
        }
    }
}
