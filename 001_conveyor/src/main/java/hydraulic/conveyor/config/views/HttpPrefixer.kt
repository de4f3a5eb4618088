package hydraulic.conveyor.config.views

internal val HttpPrefixer = { it: String ->
    if (!it.startsWith("http://") && !it.startsWith("https://")) "http://$it"
    else it
}
