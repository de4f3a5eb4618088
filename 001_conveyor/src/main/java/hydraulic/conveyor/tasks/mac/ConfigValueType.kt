package hydraulic.conveyor.tasks.mac

import java.lang.reflect.Type

/**
 * The type [UTTypeConfigProperty] reads its values as: whatever the config holds, unwrapped (a string, number, list
 * or map). Not Typesafe's `ConfigValueType` enum.
 */
class ConfigValueType {
    val type: Type = Any::class.java
}
