package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.conveyor.tasks.`RenderedIconsTask$DI`
import hydraulic.conveyor.tasks.mac.AppleIconsTask
import hydraulic.conveyor.tasks.mac.`AppleIconsTask$DI`
import hydraulic.conveyor.tasks.mac.InfoPlistTask
import hydraulic.conveyor.tasks.mac.`InfoPlistTask$DI`
import hydraulic.conveyor.tasks.mac.MacBundleExtrasTask
import hydraulic.conveyor.tasks.mac.`MacBundleExtrasTask$DI`
import hydraulic.conveyor.tasks.mac.MacConfigAccess
import hydraulic.conveyor.tasks.mac.`MacConfigAccess$DI`
import hydraulic.conveyor.win.signing.WindowsKeys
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
 * class's `$DI` object. A built-in task joins its scope by adding both. The keys need only the app config, so the base
 * module makes them itself.
 */

@Generated("io.avaje.inject.generator")
object BaseScopeModule : Module {
    override fun classes(): Array<Class<*>> = arrayOf(MacKeys::class.java, WindowsKeys::class.java, LinuxKeys::class.java, RenderedIconsTask::class.java)
    override fun build(builder: Builder) {
        if (builder.isAddBeanFor(MacKeys::class.java)) builder.register(MacKeys(builder.get(AppConfig::class.java, "!appConfig")))
        if (builder.isAddBeanFor(WindowsKeys::class.java)) builder.register(WindowsKeys(builder.get(AppConfig::class.java, "!appConfig")))
        if (builder.isAddBeanFor(LinuxKeys::class.java)) builder.register(LinuxKeys(builder.get(AppConfig::class.java, "!appConfig")))
        `RenderedIconsTask$DI`.build(builder)
    }
}

@Generated("io.avaje.inject.generator")
object MachineScopeModule : Module {
    override fun classes(): Array<Class<*>> = arrayOf()
    override fun build(builder: Builder) {}
}

@Generated("io.avaje.inject.generator")
object MacMachineScopeModule : Module {
    override fun classes(): Array<Class<*>> = arrayOf(
        AppleIconsTask::class.java, InfoPlistTask::class.java, MacBundleExtrasTask::class.java, MacConfigAccess::class.java,
    )
    override fun build(builder: Builder) {
        `AppleIconsTask$DI`.build(builder)
        `InfoPlistTask$DI`.build(builder)
        `MacBundleExtrasTask$DI`.build(builder)
        `MacConfigAccess$DI`.build(builder)
    }
}
