/*
 * Adds nothing to IG_4_ShortcodeMedia, so each child node parses with the same field mapping.
 */
package lab.yahami.igetter.database.model.igmodel.sidecar_multiple;

import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;

public class IG_7_Node extends IG_4_ShortcodeMedia
{

}
