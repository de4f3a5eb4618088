package hydraulic.conveyor.config.views

private val HttpPrefixer = { it: String ->
    if (!it.startsWith("http://")) "http://$it"
    else it
}
