/*
 * Mod entry class whose MODID names the sync channel and the event subscriber.
 */
package teldera.util.formula;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(OOFormula.MODID)
public class OOFormula{
    public static final String MODID = "ooformula";
    private static final Logger LOGGER = LogUtils.getLogger();

}
