package hydraulic.conveyor.config.views

internal val HttpPrefixer = { it: String ->
    if (!it.startsWith("http://")) "http://$it"
    else it
}
