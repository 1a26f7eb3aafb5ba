/*
 * Turns an encoded connection token into a live SFTP folder for the bound-service interface.
 * connect decodes the token into an option table shaped by the Options template, checks that row 0
 * has type "sftp", and builds an SftpService.SftpSession from that table. A null token, an empty
 * table, any other type, or a JSch or SFTP error while connecting yields null.
 */
package com.garbelio.ipwebcamftp.services;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import options.OptionTable;

import fileworks.ZipArchive;
import fileworks.ZipFolder;

import settings.Options;
import settings.TokenCodec;

import util.TokenEncoder;

public final class SftpConnectionFactory extends ZipArchive.Stub {

    public final Context context;

    @Override
    public final ZipFolder connect(final String token) {
        if (token == null) return null;
        // The table starts with no rows, and its columns come from the template so that decode can
        // fill each field by column.
        final OptionTable params = OptionTable.create(context, new Object[0], TokenCodec.columns(Options.TEMPLATE));
        TokenCodec.decode(TokenEncoder.decode(token), params, Options.TEMPLATE);
        // Row 0 is the only row read below, so an empty table is turned away before any get.
        if (params.size() < 1) return null;
        if (!"sftp".equals(params.get(0, Options.TYPE))) return null;
        // non-null return only if fully initialized
        SftpService.SftpSession sftpSession = null;
        // Connection errors are logged and swallowed, so the caller only ever sees null for them.
        try {
            sftpSession = new SftpService.SftpSession(params);
        } catch (JSchException e) {
            Log.e("SftpService", "connection", e);
        } catch (SftpException e) {
            Log.e("SftpService", "connection", e);
        }
        return sftpSession;
    }

    public SftpConnectionFactory(final Context context) {
        this.context = context;
    }

}
