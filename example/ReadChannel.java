package example;

import com.talletra.core.reader.ChannelReader;
import com.talletra.core.sign.model.ChannelBlock;
import com.talletra.core.sign.model.ChannelInfo;
import com.talletra.core.sign.model.ChannelResult;

import java.io.File;

/**
 * Prints the signature mode of an APK and the channel it carries.
 * Usage, with the android-all jar added to the class path as in the README:
 * java -cp target/classes:android-all.jar example/ReadChannel.java app.apk com.example.game
 */
public class ReadChannel {

    public static void main(String[] args) {
        File apk = new File(args[0]);
        String pkg = args[1];
        System.out.println("mode: " + ChannelReader.getChannelMode(apk, pkg));
        ChannelResult result = ChannelReader.readChannel(apk, pkg);
        if (result instanceof ChannelInfo) {
            System.out.println("channel (ZIP comment): " + ((ChannelInfo) result).comment);
        } else if (result instanceof ChannelBlock) {
            System.out.println("channel (signing block): " + ((ChannelBlock) result).channel);
        } else {
            System.out.println("no channel found");
        }
    }
}
