package me.raltatia.dojo2box.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's toolbar icons. */
object DbIcons {
    val Book: ImageVector = Icons.AutoMirrored.Filled.MenuBook
    val BackArrow: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
}
