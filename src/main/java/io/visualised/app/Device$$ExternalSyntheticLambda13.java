/*
 * Runs one of five SshDrives jobs against an open SFTP channel. The number given at construction
 * picks the job, and the stored target is cast to a String and passed in with the channel.
 */
package io.visualised.app;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

public final class Device$$ExternalSyntheticLambda13 implements SshDrives.Job {
    public final int kind;
    public final Object target;

    public Device$$ExternalSyntheticLambda13(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object run(ChannelSftp sftp) throws SftpException {
        // Kinds 1 to 4 each pick their own method, and any other number, 0 included, falls to the
        // default. A non-null target that isn't a String fails the cast with ClassCastException.
        switch (this.kind) {
            case 1:
                return SshDrives.$r8$lambda$2UTZTgJKHUYOdU22741Ymv9aaMA((String) this.target, sftp);
            case 2:
                return SshDrives.$r8$lambda$ZO6gvXYay48kubkhVXccZHa0yYo((String) this.target, sftp);
            case 3:
                return SshDrives.$r8$lambda$8eW03YFUTp_B4_4COU5G_VSgcRI((String) this.target, sftp);
            case 4:
                return SshDrives.$r8$lambda$hnNgl5kCWacIz_S3_BJzLIs5Y1E((String) this.target, sftp);
            default:
                return SshDrives.$r8$lambda$D93s1vw6R4vXkrR7qkHN7AbLdZc((String) this.target, sftp);
        }
    }
}
