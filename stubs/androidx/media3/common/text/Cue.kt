// Stand-in for androidx.media3 (a media player, not rebuilt here): the subtitle texts shown at one
// time.
package androidx.media3.common.text

class Cue(val text: CharSequence?)

/**
 * Carries no presentation time, which media3's CueGroup also holds.
 */
class CueGroup(val cues: List<Cue>)
