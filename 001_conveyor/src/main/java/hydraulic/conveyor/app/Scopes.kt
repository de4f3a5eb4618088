package hydraulic.conveyor.app

import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.`LinuxKeys$DI`
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.`MacKeys$DI`
import hydraulic.conveyor.tasks.win.WindowsCertificatePathTask
import hydraulic.conveyor.tasks.win.`WindowsCertificatePathTask$DI`
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask
import hydraulic.conveyor.tasks.win.`WindowsRootCertificatesTask$DI`
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.conveyor.win.signing.`WindowsKeys$DI`
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.conveyor.win.signing.`WindowsSignerFactory$DI`
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.Module
import jakarta.inject.Scope

/** Built-in objects made once per build, whatever the machines: keys, config-level tasks. See [ConveyorBuildContext]. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class BaseScope

/** Built-in tasks made once per machine the app is packaged for; they may ask for the [dev.hydraulic.types.machines.Machine]. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class MachineScope

/** Like [MachineScope], for macOS machines only. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class MacMachineScope

/*
 * One module per scope, in the form avaje-inject generates: `classes` lists what the module makes, `build` calls each
 * class's `$DI` object. A built-in task joins its scope by adding both.
 */

@Generated("io.avaje.inject.generator")
object BaseScopeModule : Module {
    override fun classes(): Array<Class<*>> = arrayOf(
        WindowsKeys::class.java, WindowsRootCertificatesTask::class.java, WindowsSignerFactory::class.java, WindowsCertificatePathTask::class.java,
        MacKeys::class.java, LinuxKeys::class.java,
    )
    override fun build(builder: Builder) {
        `MacKeys$DI`.build(builder)
        `LinuxKeys$DI`.build(builder)
        `WindowsKeys$DI`.build(builder)
        `WindowsRootCertificatesTask$DI`.build(builder)
        `WindowsSignerFactory$DI`.build(builder)
        `WindowsCertificatePathTask$DI`.build(builder)
    }
}

@Generated("io.avaje.inject.generator")
object MachineScopeModule : Module {
    override fun classes(): Array<Class<*>> = arrayOf()
    override fun build(builder: Builder) {}
}

@Generated("io.avaje.inject.generator")
object MacMachineScopeModule : Module {
    override fun classes(): Array<Class<*>> = arrayOf()
    override fun build(builder: Builder) {}
}
