package hydraulic.conveyor.app
object ConveyorApplication { lateinit var app: hydraulic.app.Application }
