package hydraulic.conveyor.app

import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.`LinuxKeys$DI`
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.conveyor.tasks.`RenderedIconsTask$DI`
import hydraulic.conveyor.tasks.mac.AppleIconsTask
import hydraulic.conveyor.tasks.mac.`AppleIconsTask$DI`
import hydraulic.conveyor.tasks.mac.InfoPlistTask
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.conveyor.tasks.mac.`MacAppTask$DI`
import hydraulic.conveyor.tasks.mac.`InfoPlistTask$DI`
import hydraulic.conveyor.tasks.mac.MacBundleExtrasTask
import hydraulic.conveyor.tasks.mac.`MacBundleExtrasTask$DI`
import hydraulic.conveyor.tasks.mac.MacConfigAccess
import hydraulic.conveyor.tasks.mac.`MacConfigAccess$DI`
import hydraulic.conveyor.mac.`MacKeys$DI`
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.`BaseConfiguredInputsTask$DI`
import hydraulic.conveyor.tasks.jvm.JDKInputsTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.tasks.jvm.`JVMAppTaskHelper$DI`
import hydraulic.conveyor.tasks.jvm.`JDKInputsTask$DI`
import hydraulic.conveyor.tasks.jvm.JVMTask
import hydraulic.conveyor.tasks.jvm.`JVMTask$DI`
import hydraulic.conveyor.tasks.jvm.LinkerJDKTask
import hydraulic.conveyor.tasks.jvm.`LinkerJDKTask$DI`
import hydraulic.conveyor.tasks.jvm.ProcessedJarsTask
import hydraulic.conveyor.tasks.jvm.`ProcessedJarsTask$DI`
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask
import hydraulic.conveyor.tasks.mac.`SigningInfoPlistTask$DI`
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
        LinkerJDKTask::class.java, SigningInfoPlistTask::class.java, RenderedIconsTask::class.java,
    )
    override fun build(builder: Builder) {
        `MacKeys$DI`.build(builder)
        `LinuxKeys$DI`.build(builder)
        `WindowsKeys$DI`.build(builder)
        `WindowsRootCertificatesTask$DI`.build(builder)
        `WindowsSignerFactory$DI`.build(builder)
        `WindowsCertificatePathTask$DI`.build(builder)
        `LinkerJDKTask$DI`.build(builder)
        `SigningInfoPlistTask$DI`.build(builder)
        `RenderedIconsTask$DI`.build(builder)
    }
}

@Generated("io.avaje.inject.generator")
object MachineScopeModule : Module {
    override fun classes(): Array<Class<*>> = arrayOf(
        BaseConfiguredInputsTask::class.java, JDKInputsTask::class.java, ProcessedJarsTask::class.java, JVMTask::class.java, JVMAppTaskHelper::class.java,
    )
    override fun build(builder: Builder) {
        `BaseConfiguredInputsTask$DI`.build(builder)
        `JDKInputsTask$DI`.build(builder)
        `ProcessedJarsTask$DI`.build(builder)
        `JVMTask$DI`.build(builder)
        `JVMAppTaskHelper$DI`.build(builder)
    }
}

@Generated("io.avaje.inject.generator")
object MacMachineScopeModule : Module {
    override fun classes(): Array<Class<*>> = arrayOf(
        AppleIconsTask::class.java, InfoPlistTask::class.java, MacBundleExtrasTask::class.java, MacConfigAccess::class.java, MacAppTask::class.java,
    )
    override fun build(builder: Builder) {
        `AppleIconsTask$DI`.build(builder)
        `InfoPlistTask$DI`.build(builder)
        `MacBundleExtrasTask$DI`.build(builder)
        `MacConfigAccess$DI`.build(builder)
        `MacAppTask$DI`.build(builder)
    }
}
