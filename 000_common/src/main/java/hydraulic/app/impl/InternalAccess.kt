package hydraulic.app.impl

import hydraulic.app.Application

/** What a program's start-up class exposes to the framework besides [Application]. */
interface InternalAccess {
    /**
     * The options shared by every program, mixed into the top-level command.
     */
    val baseFlags: BaseFlags
    val applicationMetadata: Application.Metadata
}
