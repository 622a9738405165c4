package io.livekit.android.sample

/** Las pestañas de la pantalla principal. */
enum class Pestana { CONTACTOS, BILLETERA, AJUSTES }
