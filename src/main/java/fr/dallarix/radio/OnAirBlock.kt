/*
 * Draws a live-radio card and a small animated equalizer with Jetpack Compose. OnAirBlock holds no
 * state of its own: the caller passes in the texts, the cover source and the playing flag, and
 * gets button taps back through onPlayPause. The card only shows the state it is given.
 * MiniEqualizer runs five looping animations and, while stopped, draws fixed short bars instead of
 * reading them.
 */
package fr.dallarix.radio

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * The outer Box layers a halo behind the card. The halo uses matchParentSize, so it takes the size
 * that the Column gives the Box and never sets that size itself. trackTitle defaults to null, so
 * callers can leave out the current-track block.
 */
@Composable
fun OnAirBlock(
    title: String,
    subtitle: String,
    coverUrl: String,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    modifier: Modifier = Modifier,
    trackTitle: String? = null
) {
    // wrapContentHeight lets the card's own content decide the height, so the halo grows with it,
    // for example when the track block appears.
    Box(modifier = modifier.fillMaxWidth().wrapContentHeight()) {

        // Halo rouge doux
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFFE50914).copy(alpha = 0.35f),
                            Color.Transparent
                        ),
                        radius = 600f
                    )
                )
        )

        // clip comes before background and border so the gradient is cut to the 20dp rounded
        // corners. padding comes last, so the border stays on the outer edge and the content is
        // inset by 20dp inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF0B0B0B),
                            Color(0xFF33000A),
                            Color(0xFF0B0B0B)
                        )
                    )
                )
                .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(20.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // RoundedCornerShape(50) is 50 percent of the size, which gives the badge fully
                // rounded pill ends whatever the text width.
                Box(
                    modifier = Modifier
                        .background(Color(0xFFE50914), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text("ON AIR", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }

                Text(
                    text = "En ce moment sur Onde Bleue",
                    color = Color(0xFFBBBBBB),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(14.dp))

            Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))

            Text(subtitle, color = Color(0xFFBBBBBB), fontSize = 14.sp)

            // isNullOrBlank hides the whole block, spacer included, for null or whitespace-only
            // titles. The check also smart-casts trackTitle to a non-null String for the Text
            // below.
            if (!trackTitle.isNullOrBlank()) {
                Spacer(Modifier.height(14.dp))
                Text("Titre en cours", color = Color(0xFFFF858B), fontSize = 12.sp)
                Text(
                    text = trackTitle,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(18.dp))

            // Pochette : logo local ou image distante
            if (coverUrl == "android_resource_logo") {
                // The branch picks the bundled logo when coverUrl is exactly
                // "android_resource_logo". That string acts as a marker, so no network load is
                // made.
                Image(
                    painter = painterResource(R.drawable.logo_spr),
                    contentDescription = "Visuel du programme",
                    modifier = Modifier
                        .size(110.dp)
                        .clip(RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Any other coverUrl is loaded by Coil. If the load fails, the error painter shows
                // the same bundled logo, so the 110dp slot is never left empty.
                AsyncImage(
                    model = coverUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(110.dp)
                        .clip(RoundedCornerShape(14.dp)),
                    error = painterResource(R.drawable.logo_spr),
                    fallback = painterResource(R.drawable.logo_spr),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(Modifier.height(20.dp))

            // The button is 110dp wide, the same as the cover, so the two line up. Tapping it only
            // calls onPlayPause. The icon and label change only after the caller recomposes with a
            // new isPlaying.
            Button(
                onClick = onPlayPause,
                modifier = Modifier
                    .width(110.dp)
                    .height(36.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE50914)
                )
            ) {
                // The icon and label show the action on offer: Pause with "STOP" while playing,
                // and PlayArrow with "LIVE" while stopped.
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = if (isPlaying) "STOP" else "LIVE",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Barres animées ; à l'arrêt elles restent à une hauteur basse fixe
@Composable
fun MiniEqualizer(isPlaying: Boolean) {
    // rememberInfiniteTransition keeps the same running transition across recompositions, so the
    // bars do not restart each time isPlaying changes.
    val transition = rememberInfiniteTransition()

    // Bar i gets a period of 600 + 120·i ms: 600, 720, 840, 960 and 1080 ms. The bars therefore
    // drift out of phase. Reverse makes each bar go 0.2→1→0.2 instead of jumping back.
    val bars = (0..4).map { i ->
        transition.animateFloat(
            initialValue = 0.2f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 600 + i * 120, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            )
        )
    }

    // verticalAlignment Bottom anchors the bars at the bottom of the row, so a taller bar grows
    // upward.
    Row(
        modifier = Modifier
            .height(40.dp)
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // When stopped, anim.value is not read at all, so the animation frames do not recompose
        // this row. The level 0.15 gives 10 + 20·0.15 = 13dp. While playing, the range 0.2..1
        // gives 14dp to 30dp.
        bars.forEach { anim ->
            val level = if (isPlaying) anim.value else 0.15f
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .height((10f + 20f * level).dp)
                    .background(Color(0xFFE50914), RoundedCornerShape(50))
            )
        }
    }
}
