/*
 * Builds the model-name request and, from a reply, keeps the trimmed model name; the framing and
 * content extraction belong to BaseModel.
 */
package com.prirara.renvinix.cmd;

import java.nio.charset.StandardCharsets;

public class ProductModelInfo extends BaseModel {

    private String modelName;

    @Override
    public byte[] toByte() {
        // Request of type 0xad; ReceiveManager parses the reply when the type is 0xbd.
        this.setType((byte) 0xad);
        // Type and status are set on every call, so a reused object always sends the same request.
        this.setStatus((byte) 0x00);
        return super.toByte();
    }

    @Override
    public ProductModelInfo toModel(byte[] data) {
        super.toModel(data);
        // The content is the model name in ASCII; padding spaces and zero bytes are trimmed.
        modelName = new String(getContent(), StandardCharsets.US_ASCII).trim();
        return this;
    }

    public String getModelName() {
        return modelName;
    }
}
