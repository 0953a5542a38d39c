/*
 * Runs an over-the-air firmware upgrade over one BLE GATT connection, driven entirely by Android's
 * GATT callbacks. After connecting, it starts service discovery under a 5 s timer and classifies
 * the device from its service and characteristic UUIDs. It then requests MTU 512, enables
 * notifications and reports ready to the BleGattCallbackImpl listener, which must be set before
 * connecting. For DEV_SLB, payloads are cut into 4-byte-headed segments queued in mHex and sent
 * one write at a time behind the isWriteOver gate, while notifications step through version,
 * upgrade request, segment windows and completion. Other types walk the partitions, blocks and
 * command strings of a FirmWareFile, driven by FF03 notifications and FF02/FF04 write
 * confirmations, with a security handshake and a bounded block retry.
 */
package com.galnodor.otalib.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.galnodor.otalib.PhyCore;
import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FileType;
import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.bean.Partition;
import com.galnodor.otalib.utils.AESTool;
import com.galnodor.otalib.utils.HexString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class BleGattCallback extends BluetoothGattCallback {

    private static final String TAG = "BleGattCallback";
    /**
     * Last notification value as a hex string. handleSbhWrite reads it after each FF02 write to
     * choose the next command, so it links the notify path to the write path.
     */
    private String receiveData;
    /**
     * Hex of the value just written; handleSlbWrite compares it with the head of mHex to decide
     * whether that segment went out.
     */
    private String writeData;
    /**
     * Key passed to AESTool in the 72 and 8C handshake steps.
     */
    private String password;
    private FirmWareFile mFirmWareFile;
    /**
     * These indexes and counters are static, so every instance shares them. initData resets the
     * indexes, the error counters and the error ids.
     */
    private static int blockIndex;       // 校验时依次发送数据块的index
    private static int cmdIndex;         // 发送校验命令时依次发送的cmd命令的index
    private static int partitionIndex;       // 下载过程中依次发送的partition的index
    private static long flashAddress;        // partition的写入flash地址，由前一个分区片+前一个分区片的长度得来
    private static List<String> cmdList;
    private static int cmdErrorTimes = 0;
    private static int blockErrorTimes = 0;
    private static int errorPartitionId = -1;
    private static int errorBlockId = -1;    // 记录上次错误数据块的blockIndex
    /**
     * Number of block resends allowed on a "6887" notification before retry reports code 1005.
     */
    private static int retryTimes = 3;       // 失败时重试次数
    /**
     * Progress denominator, taken from the firmware file length in setFirmWareFile.
     */
    private float totalSize;                 // partition/block/cmd中所有要发送文件的总大小
    /**
     * Bytes confirmed on the FF04 characteristic so far; reset by initData.
     */
    private float finishSize;               //循环写cmd时  进度回调使用的字段
    /**
     * Kept so the discovery timeout can name the device; it is never cleared, so a later timeout
     * without a new connect still names the last one.
     */
    BluetoothDevice currentDevice;

    /**
     * FIFO of hex strings, one per SLB segment. The head is written and stays queued until
     * onCharacteristicWrite confirms it.
     */
    private final List<String> mHex = new ArrayList<>();
    /**
     * Header bytes per SLB segment: message id, opcode, segment-count byte and segment length.
     */
    private static final int MESSAGE_HEADER_SIZE = 4;

    /**
     * Appended to the 06 and 07 handshake commands and used as the inner AES key for the 07/08
     * replies.
     */
    private String randomStr;
    /**
     * The 32 hex chars after the prefix byte of a 71 or 8B notification; later decrypted with
     * password and compared with the 72 or 8C payload.
     */
    private String firmwareData;
    BleGattCallbackImpl bleGattCallback;

    /**
     * True while no SLB write is outstanding; sendSlbCmd/sendSlbData close it and handleSlbWrite
     * or a disconnect reopens it.
     */
    private boolean isWriteOver = true;
    /**
     * Set by each FF03 notification and cleared after each FF02 write, so 0081/0084/0089 act at
     * most once per notification.
     */
    private boolean isResponse;
    /**
     * SLB image; the addresses the device reports are byte offsets into it.
     */
    private byte[] mBinData;
    /**
     * 4-bit segment counter, wrapping 15 to 0, written into each segment header.
     */
    private int messageNumber;
    /**
     * Segments per window, from the low nibble of the upgrade response plus one, so 1 to 16; zero
     * until then.
     */
    private int mPacketSize;
    /**
     * Null until discovery; null and every non-SLB type take the SBH handlers.
     */
    private DeviceType mDeviceType;
    private FileType mFileType;
    private final Context mContext;
    private final long TOTAL_TIME = 5000;//service discovery timeout
    private final long INTERVAL_TIME = 1000;//tick interval
    private CountDownTimer discoveryServiceCountDownTimer;

    /**
     * The context must be an Activity, because initCountDownTimer casts it. The timer is built in
     * a Runnable on the UI thread, so it can still be null when this constructor returns off that
     * thread.
     */
    public BleGattCallback(Context context) {
        this.mContext = context;
        initCountDownTimer();
    }

    /**
     * Reading the length means a null array throws here.
     */
    public void setBinData(byte[] mBinData) {
        this.mBinData = mBinData;
        Log.d(TAG, "mBinData: " + mBinData.length);
    }

    public void setRandomStr(String randomStr) {
        this.randomStr = randomStr;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBleGattCallback(BleGattCallbackImpl bleGattCallback) {
        this.bleGattCallback = bleGattCallback;
    }


    /**
     * Must precede an SBH transfer: it fixes totalSize and resets every shared static index and
     * error counter through initData.
     */
    public void setFirmWareFile(FirmWareFile firmWareFile, FileType fileType) {
        this.mFirmWareFile = firmWareFile;
        this.mFileType = fileType;
        this.totalSize = mFirmWareFile.getLength();

        initData();
    }

    /**
     * Leaves isWriteOver, mHex and messageNumber untouched; those belong to the SLB path and are
     * reset by disconnect or discovery.
     */
    private void initData() {
        partitionIndex = 0;
        blockIndex = 0;
        cmdIndex = 0;
        flashAddress = 0;
        cmdList = null;
        finishSize = 0f;
        cmdErrorTimes = 0;
        blockErrorTimes = 0;
        errorPartitionId = -1;
        errorBlockId = -1;
    }

    /**
     * 初始化倒计时工具类
     */
    private void initCountDownTimer() {
        //run discoveryServiceCountDownTimer on UiThread
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Gives service discovery 5 s, reporting the remaining seconds every second.
                // onServicesDiscovered or a disconnect cancels it; otherwise onFinish reports 2005.
                discoveryServiceCountDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL_TIME) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division truncates, so 4999 ms reads as 4 s.
                        long time = millisUntilFinished / 1000;
                        bleGattCallback.onStatus("discoveryService " + time + " s");
                    }

                    @Override
                    public void onFinish() {
                        // discoverService Timeout
                        if (currentDevice != null) {
                            // A timeout after a connect reports code 2005 with the device's name
                            // and address; with no device, only the code is sent.
                            bleGattCallback.onFailed(new BasePhyDevice(currentDevice.getName(), currentDevice.getAddress(), String.valueOf(2005)));
                        } else {
                            bleGattCallback.onSpecialExceptionHandling(2005);
                        }
                    }
                };
            }
        });
    }

    /**
     * Only the connected and disconnected states are handled; any other newState is ignored.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            bleGattCallback.onConnectionStateChange(true, status, newState);
            gatt.discoverServices();
            bleGattCallback.onStatus("discoverServices");
            currentDevice = gatt.getDevice();
            // Started after discoverServices, so a result that arrives first cancels a timer that
            // has not yet started, and the timer then runs to its 2005 timeout.
            discoveryServiceCountDownTimer.start();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Reopens the SLB write gate, drops queued segments so the next connection starts
            // empty, and stops the discovery timer.
            isWriteOver = true;
            mHex.clear();
            discoveryServiceCountDownTimer.cancel();
            // Closing releases this client, so a new connection needs a new BluetoothGatt.
            gatt.close();
            bleGattCallback.onConnectionStateChange(false, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Cancelled before the status check, so a failed discovery ends in a disconnect instead of
        // a later 2005 timeout.
        discoveryServiceCountDownTimer.cancel();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "onServicesDiscovered: " + gatt.getServices().size() + " services");
            // Null when none of the known services is present.
            mDeviceType = getDeviceType(gatt.getServices());
            bleGattCallback.onDeviceType(mDeviceType);
            // Each connection restarts the segment counter and forgets the previous packet window.
            messageNumber = 0;
            mPacketSize = 0;
            bleGattCallback.onStatus("requestMtu");

            //request MTU 512
            gatt.requestMtu(512);

        } else {
            // The resulting disconnect callback closes gatt and reports the new state to the
            // listener.
            gatt.disconnect();
        }
    }


    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        bleGattCallback.onStatus("Enable notify...");
        // A failed MTU exchange is reported as 23, the BLE default ATT MTU.
        bleGattCallback.onMtuChanged(status == BluetoothGatt.GATT_SUCCESS ? mtu : 23);

        // The outcome of enabling arrives through onDescriptorWrite, which reports readiness.
        boolean enabled = BleHelper.enableNotify(gatt, mDeviceType);
        Log.e(TAG, "enableNotify: " + enabled);
    }

    /**
     * 通知消息回调
     *
     * @param gatt
     * @param descriptor
     * @param status
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only a write to the Client Characteristic Configuration descriptor (0x2902) can mean
        // ready. A failed write there disconnects, while a write to any other descriptor reports
        // not ready and keeps the link.
        if ("00002902-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(descriptor.getUuid().toString())) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleGattCallback.onDeviceReady(true);
            } else {
                bleGattCallback.onDeviceReady(false);
                gatt.disconnect();
            }
        } else {
            Log.d(TAG, "onDescriptorWrite: onReady Failed");
            bleGattCallback.onDeviceReady(false);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Recorded for every write so handleSlbWrite can match it against the queued segment.
        writeData = HexString.parseStringHex(characteristic.getValue());
        Log.i(TAG, "writeData：" + writeData);
        if (mDeviceType == DeviceType.DEV_SLB) {
            handleSlbWrite(gatt, characteristic);
        } else {
            handleSbhWrite(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        receiveData = HexString.parseStringHex(characteristic.getValue());
        Log.e(TAG, "receiveData：" + receiveData);
        if (mDeviceType == DeviceType.DEV_SLB) {
            handleSlbChanged(gatt, characteristic);
        } else {
            handleSbhChanged(gatt, characteristic);
        }
    }

    /**
     * value[1] is the opcode byte, at the same position where generateSlbData writes outgoing
     * opcodes.
     */
    private void handleSlbChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Anything shorter than message id plus opcode is dropped without a reply.
        if (value == null || value.length < 2) {
            Log.e(TAG, "handleSlbChanged: invalid message length");
            return;
        }
        switch (value[1]) {
            case 33://device version response
                handleDeviceVersion(gatt, value);
                break;
            case 35://upgrade request response
                handleUpgradeRequest(gatt, value);
                break;
            case 36://segment response
                handlerOtasSegm(gatt, value);
                break;
            case 38://complete response
                // Payload byte 0 equal to 1 means success. The link is dropped, the queue is
                // emptied and the gate is reopened; any other payload reports 1009.
                byte[] messageData = BleHelper.getMessageData(value);
                if (messageData != null && messageData.length > 0 && 1 == messageData[0]) {
                    gatt.disconnect();
                    bleGattCallback.onSlbUpgradeSuccess();
                    mHex.clear();
                    isWriteOver = true;
                } else {
                    bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1009)));
                }
                break;
            default:
                break;

        }
    }

    /**
     * Handles the device's segment acknowledgement: payload bytes 1 to 4 give how far it has
     * received. It either sends the next window from there or, at the end of the image, sends the
     * complete command.
     */
    private void handlerOtasSegm(BluetoothGatt gatt, byte[] value) {
        byte[] messageData = BleHelper.getMessageData(value);
        if (messageData == null || messageData.length < 5) {
            Log.e(TAG, "handlerOtasSegm: invalid message length");
            return;
        }
        byte[] lastAddressBytes = Arrays.copyOfRange(messageData, 1, 5);
        int lastAddress = BleHelper.bytesToInt(lastAddressBytes);
        // A negative value from bytesToInt, such as a high bit set in the first byte, is ignored
        // without a reply.
        if (lastAddress < 0) {
            Log.e(TAG, "handlerOtasSegm: invalid address " + lastAddress);
            return;
        }
        if (lastAddress < mBinData.length) {
            // Window size is mPacketSize segments of MTU minus 3 ATT bytes minus 4 header bytes.
            // With MTU 512 and mPacketSize 4, that is 4 × 505 = 2020 bytes.
            int checkLen = mPacketSize * (PhyCore.MTU_SIZE - 3 - MESSAGE_HEADER_SIZE);

            byte[] segmData = getBinsData(lastAddress, checkLen);
            // The returned array is not used; what matters is that the window's segments are
            // appended to mHex.
            generateSlbData(47, segmData);

            //write one segment
            sendOtaSegmentedData(gatt);
        } else {
            sendOtaComplete(gatt);
        }
        // Integer percent: lastAddress 50000 of a 200000-byte image gives 25.
        bleGattCallback.onProgress(lastAddress * 100 / mBinData.length);
    }

    /**
     * Entry point of the SLB flow: opcode 32 with a one-byte zero payload. The reply comes back as
     * opcode 33, handled by handleDeviceVersion, which continues with the upgrade request.
     */
    public void sendGetDeviceVersionCmd(BluetoothGatt gatt) {
        byte[] checkLenByte = new byte[1];
        checkLenByte[0] = 0;

        byte[] slbData = generateSlbData(32, checkLenByte);
        sendSlbCmd(gatt, HexString.parseStringHex(slbData), mDeviceType);
        bleGattCallback.onStatus("Get device version");
    }

    private void handleDeviceVersion(BluetoothGatt gatt, byte[] value) {//OnReady-Device-Ver(firmware_ver)
        byte[] messageData = BleHelper.getMessageData(value);
        // Bytes 1 to 3 of the payload are needed, so fewer than 4 bytes stops the flow here.
        if (messageData == null || messageData.length < 4) {
            Log.e(TAG, "handleDeviceVersion: invalid message length");
            return;
        }
        // The three version bytes are padded with a trailing zero to the four bytes getVersionCode
        // takes.
        byte[] fwVerCode = new byte[]{messageData[1], messageData[2], messageData[3], 0x00};
        int versionCode = BleHelper.versionStringToCode(BleHelper.getVersionCode(fwVerCode));

        Log.i(TAG, "Device firmware version: " + String.format("%d", versionCode));
        bleGattCallback.onStatus("Device version：" + versionCode);

        //after received device version, send upgrade cmd request upgrade
        sendUpgradeRequestCmd(gatt);
    }

    /**
     * The payload holds a flag in byte 0, the device's resume address in bytes 1 to 4, and the
     * window size in the low nibble of byte 5. A flag of 1 starts sending from that address.
     */
    private void handleUpgradeRequest(BluetoothGatt gatt, byte[] value) {//UPGRADE_REQ => UPGRAD_RSP
        byte[] messageData = BleHelper.getMessageData(value);
        if (messageData == null || messageData.length < 6) {
            Log.e(TAG, "handleUpgradeRequest: invalid message length");
            return;
        }
        byte upgradeFlag = messageData[0];
        byte[] lastAddressByte = Arrays.copyOfRange(messageData, 1, 5);
        int lastAddress = BleHelper.bytesToInt(lastAddressByte);
        // For example, byte 0x03 gives a window of 4 segments; the high nibble is ignored.
        mPacketSize = (messageData[5] & 0x0f) + 1; //low 4 bit
        Log.i(TAG, "onUpgradeRequest: " + String.format("upgradeFlag:%d, last:%08x, packetSize:%d", upgradeFlag, lastAddress, mPacketSize));

        if (upgradeFlag != 0x01) {
            // Any flag other than 1 reports 2003 and sends nothing more.
            bleGattCallback.onSpecialExceptionHandling(2003);
            return;
        }

        // An address equal to the image length is allowed. getBinsData then returns an empty
        // array, and generateSlbData queues one header-only segment.
        if (lastAddress < 0 || lastAddress > mBinData.length) {
            Log.e(TAG, "onUpgradeRequest: invalid address " + lastAddress);
            return;
        }

        bleGattCallback.onStatus("Start the upgrade");

        int checkLen = (PhyCore.MTU_SIZE - 3 - MESSAGE_HEADER_SIZE) * mPacketSize;
        byte[] segmData = getBinsData(lastAddress, checkLen);
        generateSlbData(47, segmData);
        sendOtaSegmentedData(gatt);
    }

    /**
     * Splits data into segments of at most MTU-3-4 bytes, each with a 4-byte header. It returns
     * all segments packed back to back and also appends each as a hex string to mHex. Segment
     * strings are cut at packetSize bytes from index.
     */
    private byte[] generateSlbData(int opCode, byte[] data) {
        int mtu = PhyCore.MTU_SIZE;
        int packetSize = mtu - 3;
        int MaxDataSize = packetSize - MESSAGE_HEADER_SIZE;
        int totalLen, totalSegm;
        if(data.length > 0){

            // Ceiling division. For example, with MTU 23, packetSize is 20 and MaxDataSize is 16,
            // so 40 bytes make 2 full segments plus 8 left over, 3 segments in all, and totalLen
            // 40 + 3 × 4 = 52.
            totalSegm = data.length / MaxDataSize;
            int remainder = data.length % MaxDataSize;
            if (remainder > 0) {
                totalSegm ++;
            }
        } else {
            // Empty data still yields one header-only segment, so an empty window still produces a
            // write.
            totalSegm = 1;
        }
        totalLen = data.length + totalSegm * MESSAGE_HEADER_SIZE;
        byte[] segmData = new byte[totalLen];
        Log.d(TAG, String.format("Total segments : %d, Total data length: %d", totalSegm, totalLen));

        for (int i = 0; i < totalSegm; i++) {
            int currDataLen = data.length;
            int offset = i * MaxDataSize;
            int currSegmLen = Math.min(currDataLen - offset, MaxDataSize);
            // The stride equals MaxDataSize plus the header, so full segments fit back to back and
            // only the last can be shorter.
            int index = i * packetSize;
            segmData[index] = (byte) (0 | (messageNumber & 0xf));               //MSG_ID, low 4 bit
            segmData[index + 1] = (byte) opCode;                 //opCode
            // High nibble is the last segment index, low nibble the current one. With 3 segments,
            // segment 1 is 0x21. Counts above 16 keep only their low 4 bits.
            segmData[index + 2] = (byte) ((((totalSegm - 1) & 0xf) << 4 | (i & 0xf)));  //total segm index and current segm num
            // The length fits one byte, and the cast keeps only the low 8 bits.
            segmData[index + 3] = (byte) currSegmLen;           //segm len

            if (data.length > 0)
                System.arraycopy(data, offset, segmData, index + MESSAGE_HEADER_SIZE, currSegmLen);
            // Advances once per segment, not once per call, so a three-segment message uses three
            // ids.
            messageNumber = (messageNumber + 1) % 16;

            String resultHex = BleHelper.bytesToHex(segmData, index, packetSize, false);
            Log.d(TAG, String.format("Current segments:%d , Content：%s ", i, resultHex));

            mHex.add(resultHex);
        }
        return segmData;
    }

    /**
     * Sends the head without removing it; handleSlbWrite removes it once the write is confirmed
     * and sends the next.
     */
    private void sendOtaSegmentedData(BluetoothGatt gatt) {//MSG_ID, opCode, 2.segm index, 3.len, 4~.data
        if (mHex.size() > 0) {
            sendSlbData(gatt, mHex.get(0), mDeviceType);
        }
    }

    /**
     * Same as sendOtaSegmentedData, but the head goes through sendSlbCmd as a write with response.
     */
    private void sendOtaSegmentedCmd(BluetoothGatt gatt) {//MSG_ID, opCode, 2.segm index, 3.len, 4~.data
        if (mHex.size() > 0) {
            sendSlbCmd(gatt, mHex.get(0), mDeviceType);
        }
    }

    /**
     * Opcode 37 with payload 1 ends the transfer; the device answers with opcode 38, handled in
     * handleSlbChanged.
     */
    private void sendOtaComplete(BluetoothGatt gatt) {
        byte[] checkLenByte = new byte[1];
        checkLenByte[0] = 1;

        byte[] slbData = generateSlbData(37, checkLenByte);
        sendSlbCmd(gatt, HexString.parseStringHex(slbData), mDeviceType);
    }

    /**
     * Builds a 12-byte request: op 0, section address 0, image length, 2 bytes taken from the
     * CRC16 and one reserved byte. It is sent as opcode 34, and handleUpgradeRequest handles the
     * reply (opcode 35).
     */
    private void sendUpgradeRequestCmd(BluetoothGatt gatt) {
        // With an empty image nothing is sent, and the SLB flow stops after the version reply.
        if (mBinData.length <= 0)
            return;

        // CRC16 over the whole image, seeded with 0xffff.
        int crc16 = BleHelper.calculateCRC16(0xffff, mBinData);

        //length of OP, SectionAddress, SectionLength, CRC16, RFU
        int len = 1 + 4 + 4 + 2 + 1;
        byte[] checkLenByte = new byte[len];
        int index = 0;

        //1. opCode
        checkLenByte[index] = 0;
        //2. section Address
        System.arraycopy(BleHelper.intToBytes(0), 0, checkLenByte, index + 1, 4);

        //3. section Length
        System.arraycopy(BleHelper.intToBytes(mBinData.length), 0, checkLenByte, 5, 4);

        //4. CRC16
        System.arraycopy(BleHelper.intToBytes(crc16), 0, checkLenByte, 9, 2);

        //5. RFU
        checkLenByte[11] = 0;

        byte[] slbData = generateSlbData(34, checkLenByte);
        sendSlbCmd(gatt, HexString.parseStringHex(slbData), mDeviceType);
        bleGattCallback.onStatus("Send an upgrade request");
    }

    /**
     * Clips the window to the end of the image. With a 1000-byte image, address 900 and checkLen
     * 505, it copies 100 bytes (900..999). Callers keep currentAddress within 0..length.
     */
    private byte[] getBinsData(int currentAddress, int checkLen) {
        int copyLen = Math.min(mBinData.length - currentAddress, checkLen);
        return Arrays.copyOfRange(mBinData, currentAddress, currentAddress + copyLen);
    }


    /**
     * Acts only on FF03 notifications. Block and partition acknowledgements advance the shared
     * indexes and send the next item here, while handshake codes are only stored or logged and get
     * acted on in handleSbhWrite after the next FF02 write confirms.
     */
    private void handleSbhChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().toString().toUpperCase().equals("5833FF03-9B8B-5191-6142-22A4536EF123")) {
            isResponse = true;
            Log.e(TAG, receiveData);
            // A block is acknowledged: the retry count is cleared and the next block's first
            // command goes out. After the last block of the partition, nothing is sent from here.
            if (Objects.equals("0087", receiveData)) {//write block success
                if (blockErrorTimes > 0)
                    blockErrorTimes = 0;
                blockIndex++;
                cmdIndex = 0;
                //write firmware
                if (blockIndex < mFirmWareFile.getList().get(partitionIndex).getBlocks().size()) {
                    cmdList = mFirmWareFile.getList().get(partitionIndex).getBlocks().get(blockIndex);
                    sendData(gatt, cmdList.get(cmdIndex), mDeviceType);
                }
            } else if (Objects.equals("0085", receiveData)) {//write partition success
                // Moves to the next partition's first block. Past the last partition nothing is
                // sent, and the flow waits for the device's next notification.
                partitionIndex++;
                blockIndex = 0;
                if (partitionIndex < mFirmWareFile.getList().size()) {
                    if (Objects.equals(mFileType, FileType.FILE_HEX) || Objects.equals(mFileType, FileType.FILE_HEX_SECURITY)) {
                        Partition lastPartition = mFirmWareFile.getList().get(partitionIndex - 1);
                        // flashAddress grows only for HEX files, and only when the previous
                        // partition lay outside 0x11000000..0x1107FFFF. Partitions inside that
                        // range are written at their own address in sendPartition. The step is
                        // length+4 for hexe16 paths and length+8 otherwise; a 0x1000-byte
                        // partition adds 0x1004 or 0x1008.
                        if (!((0x11000000L <= Long.parseLong(lastPartition.getAddress(), 16) && Long.parseLong(lastPartition.getAddress(), 16) <= 0x1107FFFFL))) {
                            if (mFirmWareFile.getPath().endsWith("hexe16"))
                                flashAddress = flashAddress + lastPartition.getPartitionLength() + 4;
                            else
                                flashAddress = flashAddress + lastPartition.getPartitionLength() + 8;
                        }
                    }
                    sendPartition(gatt, mFirmWareFile, partitionIndex, flashAddress);
                }
            } else if (Objects.equals("0083", receiveData)) {//write success firmware

                // Only HEX, HEX_SECURITY and RES transfers report finish; other file types get no
                // callback here.
                if (Objects.equals(mFileType, FileType.FILE_HEX) || Objects.equals(mFileType, FileType.FILE_HEX_SECURITY) || Objects.equals(mFileType, FileType.FILE_RES)) {
                    bleGattCallback.onFinish(gatt);
                }
            } else if (Objects.equals("6887", receiveData)) {
                Log.d(TAG, "handleSbhChanged: 6887");
                retry(gatt);
            } else if (Objects.equals("0081", receiveData) || Objects.equals("0084", receiveData) || Objects.equals("0089", receiveData)) {
                Log.d(TAG, "handleSbhChanged: 0081 || 0084 || 0089 result: " + receiveData);
            } else if (receiveData.length() == 34 && receiveData.startsWith("71")) {
                firmwareData = receiveData.substring(2);
            } else if (receiveData.length() == 34 && receiveData.startsWith("72")) {

            } else if (receiveData.length() == 34 && receiveData.startsWith("73")) {

            } else if (receiveData.length() == 34 && receiveData.startsWith("8B")) {

            } else if (receiveData.length() == 34 && receiveData.startsWith("8C")) {

            } else if (receiveData.length() == 34 && receiveData.startsWith("8D")) {

            } else {
                Log.d(TAG, "error:" + receiveData);
                // Any unlisted notification ends the transfer with code 1005.
                bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1005)));
            }
        }
    }

    /**
     * When the confirmed write matches the queued head, it reopens the gate, drops the head and
     * sends the next segment. A mismatch leaves the gate closed and the queue unchanged.
     */
    private void handleSlbWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        byte[] value = characteristic.getValue();

        if (mHex.size() > 0 && mHex.get(0).equals(writeData)) {
            isWriteOver = true;
            mHex.remove(0);
            // Opcode 47 marks data segments, which go through sendSlbData; any other opcode goes
            // through sendSlbCmd.
            if (value.length >= 2 && value[1] == 47) {
                sendOtaSegmentedData(gatt);
            } else {
                sendOtaSegmentedCmd(gatt);
            }
        }
    }

    /**
     * FF02 confirmations advance the handshake and the partition/block commands, and FF04
     * confirmations stream the current block's commands one per write. Unlisted characteristics
     * are ignored.
     */
    private void handleSbhWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String writeUuid = characteristic.getUuid().toString().toUpperCase();
        Log.d(TAG, "handleSbhWrite: " + writeUuid);
        switch (writeUuid) {
            case "5833FF02-9B8B-5191-6142-22A4536EF123":

                // 0081, 0084 and 0089 act only when isResponse shows a FF03 notification came
                // before this write. isResponse is cleared at the end of this case.
                if (Objects.equals("0081", receiveData) && isResponse) {
                    // For HEX files, 0081 starts the current partition at the current
                    // flashAddress; for RES files it sends the resource command.
                    if (Objects.equals(mFileType, FileType.FILE_HEX) || Objects.equals(mFileType, FileType.FILE_HEX_SECURITY)) {
                        sendPartition(gatt, mFirmWareFile, partitionIndex, flashAddress);
                        blockIndex = 0; // 记录当前数据块index
                    } else if (Objects.equals(mFileType, FileType.FILE_RES)) {
                        sendResource(gatt, mFirmWareFile);
                    }
                } else if (Objects.equals("0084", receiveData) && isResponse) {
                    // 0084 starts the current block from its first command string; the FF04 case
                    // then sends the rest one by one.
                    cmdIndex = 0; // 记录当前发送CMD的数据的index
                    cmdList = mFirmWareFile.getList().get(partitionIndex).getBlocks().get(blockIndex);
                    sendData(gatt, cmdList.get(cmdIndex), mDeviceType);
                } else if (Objects.equals("0089", receiveData) && isResponse) {
                    sendPartition(gatt, mFirmWareFile, partitionIndex, flashAddress);
                    blockIndex = 0; // 记录当前数据块index
                }
                // These branches test only the stored receiveData, not isResponse, so they run on
                // any FF02 write confirmation while that value is current.
                if (receiveData != null && receiveData.length() == 34 && receiveData.startsWith("71")) {// 71命令返回数值 下一步应发送06命令 06+random(32bit)
                    firmwareData = receiveData.substring(2);
                    // The 71 reply is stored, and 06 plus randomStr is sent with response.
                    sendCmd(gatt, "06" + randomStr, mDeviceType, true);
                } else if (receiveData != null && receiveData.length() == 34 && receiveData.startsWith("72")) {// 72命令返回数值 下一步应发送07命令 07+aes128(random,password)(32bit)
                    // Decrypts the stored 71 payload with password and compares it with the 72
                    // payload. On a match it sends 07 with s encrypted by randomStr and then by
                    // password; a mismatch only logs, and the handshake stops.
                    String s = AESTool.decrypt(firmwareData, password);
                    Log.e(TAG, "onCharacteristicWrite: " + s + " :" + receiveData.substring(2));
                    if (receiveData.substring(2).equals(s)) {
                        sendCmd(gatt, "07" + AESTool.encrypt(AESTool.encrypt(s, randomStr), password), mDeviceType, true);
                    } else {
                        Log.e(TAG, "responseSecurity: AES encryption verification failed");
                    }
                } else if (receiveData != null && receiveData.length() == 34 && receiveData.startsWith("73")) {// 73命令返回数值 下一步应发送0102命令 直接进入固件传输
                    sendCmd(gatt, "0102", mDeviceType, true);
                    // Setting receiveData to "0102" makes the write confirmation of this very
                    // command take the 0102 branch below and disconnect.
                    receiveData = "0102";
                } else if (receiveData != null && receiveData.length() == 34 && receiveData.startsWith("8B")) {// 8B命令返回数值 下一步应发送07命令
                    // The 8B step mirrors 71 but sends 07 plus randomStr.
                    firmwareData = receiveData.substring(2);
                    sendCmd(gatt, "07" + randomStr, mDeviceType, true);
                } else if (receiveData != null && receiveData.length() == 34 && receiveData.startsWith("8C")) {// 8C命令返回数值 下一步应发送08命令 08+aes128(random,password)(32bit)
                    // The 8C step mirrors 72, checking against the stored 8B payload and replying
                    // with 08.
                    String s = AESTool.decrypt(firmwareData, password);
                    if (receiveData.substring(2).equals(s)) {
                        sendCmd(gatt, "08" + AESTool.encrypt(AESTool.encrypt(s, randomStr), password), mDeviceType, true);
                    } else {
                        Log.e(TAG, "responseSecurity: AES encryption verification failed");
                    }
                } else if (receiveData != null && receiveData.length() == 34 && receiveData.startsWith("8D")) {// 8D命令返回数值 开始传输加密数据
                    bleGattCallback.onStartSecurityData();
                } else if (Objects.equals("0102", receiveData)) {
                    gatt.disconnect();
                }
                isResponse = false;
                break;
            // Each confirmed data write counts toward progress and sends the next command of
            // cmdList. After the last one, the device's notification decides what follows.
            case "5833FF04-9B8B-5191-6142-22A4536EF123"://命令发送 write_no_response

                //记录发送分片错误次数，若有ErrorId则不用去计算这段时间的数据读写进度
                if (cmdErrorTimes > 0)
                    cmdErrorTimes = 0;
                // Progress counts unless the partition and the block both match the last failed
                // one, so bytes resent by retry are not counted twice. Both ids start at -1, so
                // nothing is skipped before the first error.
                if (errorPartitionId != partitionIndex || errorBlockId != blockIndex) {
                    // For example, 20-byte writes against a totalSize of 40000 add 0.05% each, and
                    // the integer cast rounds the reported value down.
                    finishSize += characteristic.getValue().length;
                    int progress = (int) (finishSize * 100 / totalSize);
                    Log.e(TAG, "progress: " + progress + "%");
                    bleGattCallback.onProgress(progress);
                }
                cmdIndex++;
                if (cmdIndex < cmdList.size()) {
                    sendData(gatt, cmdList.get(cmdIndex), mDeviceType);
                }
                break;
        }
    }

    /**
     * 发送partition
     *
     * @param gatt
     * @param firmwareFile
     * @param partitionId  partition index
     * @param flashAddress 固件写入地址
     */
    private void sendPartition(BluetoothGatt gatt, FirmWareFile firmwareFile, int partitionId, long flashAddress) {
        Partition partition = firmwareFile.getList().get(partitionId);
        // 285212672..285736959 is 0x11000000..0x1107FFFF, the range used in handleSbhChanged.
        // Partitions inside it are written at their own address, the rest at the accumulated
        // flashAddress.
        long writeAddress = 285212672L <= Long.parseLong(partition.getAddress(), 16) && Long.parseLong(partition.getAddress(), 16) <= 285736959L ? Long.parseLong(partition.getAddress(), 16) : flashAddress;
        if (Objects.equals(mFileType, FileType.FILE_RES)) {
            // Resource files always write at 0 and also reset the shared static flashAddress.
            BleGattCallback.flashAddress = 0x00;
            writeAddress = 0x00;
        }
        int partitionCheckSum = BleHelper.getPartitionCheckSum(partition);
        String cmdPartition = BleHelper.makePartitionCmd(partitionId, writeAddress, partition.getAddress(), partition.getPartitionLength(), partitionCheckSum);

        //specify for hexe16 file
        if (firmwareFile.getPath().endsWith("hexe16")) {
            List<List<String>> blocks = partition.getBlocks();
            List<String> cmds = blocks.get(blocks.size() - 1);
            String checkSum = cmds.get(cmds.size() - 1);
            if (checkSum.length() < 8) {
                checkSum = cmds.get(cmds.size() - 2) + checkSum;
            }
            cmdPartition = BleHelper.makePartitionCmd(partitionId, writeAddress, partition.getAddress(), partition.getPartitionLength(), checkSum.substring(checkSum.length() - 8, checkSum.length()));
        }
        // A send that BleHelper reports as failed ends the transfer with code 1003.
        if (!sendCmd(gatt, cmdPartition, mDeviceType, true)) {
            bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1003)));
        }
    }

    private void sendResource(BluetoothGatt gatt, FirmWareFile firmwareFile) {
        if (!sendCmd(gatt, BleHelper.makeResourceCmd(firmwareFile), mDeviceType, true)) {
            bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1003)));
        }
    }

    /**
     * Resends the current block from its first command for up to retryTimes (3) consecutive "6887"
     * replies. The fourth reports 1005, and a "0087" acknowledgement resets the count.
     */
    private void retry(BluetoothGatt gatt) {
        Log.d(TAG, "retry block:");
        if (blockErrorTimes < retryTimes) {
            // Recording the failed block lets the FF04 case skip progress for the resent bytes.
            errorBlockId = blockIndex;
            errorPartitionId = partitionIndex;
            cmdIndex = 0;
            cmdList = mFirmWareFile.getList().get(partitionIndex).getBlocks().get(blockIndex);
            sendData(gatt, cmdList.get(cmdIndex), mDeviceType);
            blockErrorTimes++;
        } else {
            bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1005)));
        }
    }

    /**
     * Scans every service, and the last recognized one sets the type. Null means no known service
     * was found, and the SBH path is then taken.
     */
    private DeviceType getDeviceType(List<BluetoothGattService> list) {
        DeviceType deviceType = null;
        for (BluetoothGattService gattService : list) {
            String serviceUuid = gattService.getUuid().toString().toUpperCase();
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
            switch (serviceUuid) {
                case "0000FF01-0000-1000-8000-00805F9B34FB"://sbh-app
                    deviceType = getDeviceType(0x01, characteristics);
                    break;
                case "5833FF01-9B8B-5191-6142-22A4536EF123"://sbh-ota
                    deviceType = getDeviceType(0x02, characteristics);
                    break;
                case "0000FEB3-0000-1000-8000-00805F9B34FB"://slb
                    deviceType = getDeviceType(0x00, characteristics);
                    break;
                default:
                    break;
            }
        }
        return deviceType;
    }

    /**
     * Needs the full set of characteristics for each type. An sbh-ota service with FF02 and FF03
     * but no FF04 is treated as DEV_SBH_APP.
     */
    private DeviceType getDeviceType(int type, List<BluetoothGattCharacteristic> list) {

        List<String> charUUIDs = new ArrayList<>();
        for (BluetoothGattCharacteristic gattCharacteristic : list) {
            String uuid = gattCharacteristic.getUuid().toString().toUpperCase();
            charUUIDs.add(uuid);
        }
        if (type == 0) {// slb
            if (charUUIDs.contains("0000FED5-0000-1000-8000-00805F9B34FB") && charUUIDs.contains("0000FED8-0000-1000-8000-00805F9B34FB") && charUUIDs.contains("0000FED7-0000-1000-8000-00805F9B34FB")) {
                return DeviceType.DEV_SLB;
            }
            return DeviceType.UNKNOWN;
        } else if (type == 1) {// sbh-app
            if (charUUIDs.contains("0000FF02-0000-1000-8000-00805F9B34FB")) {
                return DeviceType.DEV_SBH_APP;
            }
            return DeviceType.UNKNOWN;
        } else if (type == 2) {// sbh-ota
            if (charUUIDs.contains("5833FF02-9B8B-5191-6142-22A4536EF123") && charUUIDs.contains("5833FF03-9B8B-5191-6142-22A4536EF123") && charUUIDs.contains("5833FF04-9B8B-5191-6142-22A4536EF123")) {
                return DeviceType.DEV_SBH_OTA;
            } else if (charUUIDs.contains("5833FF02-9B8B-5191-6142-22A4536EF123") && charUUIDs.contains("5833FF03-9B8B-5191-6142-22A4536EF123")) {
                return DeviceType.DEV_SBH_APP;
            }
            return DeviceType.UNKNOWN;
        }
        return DeviceType.UNKNOWN;
    }

    private boolean sendCmd(BluetoothGatt gatt, String cmd, DeviceType type, boolean withResponse) {
        return BleHelper.sendCmd(gatt, cmd, type, withResponse);
    }

    private void sendData(BluetoothGatt gatt, String cmd, DeviceType type) {
        BleHelper.sendData(gatt, cmd, type);
    }

    /**
     * If a write is outstanding, cmd is not sent and false is returned. The segments
     * generateSlbData already queued stay in mHex and go out as earlier heads are confirmed.
     */
    private boolean sendSlbCmd(BluetoothGatt gatt, String cmd, DeviceType type) {
        if (isWriteOver) {
            isWriteOver = false;
            return BleHelper.sendCmd(gatt, cmd, type, true);
        } else {
            Log.e(TAG, "sendSlbCmd: isWriteOver is false");
            return false;
        }
    }


    /**
     * Same gate as sendSlbCmd, but the send result is not returned.
     */
    private void sendSlbData(BluetoothGatt gatt, String cmd, DeviceType type) {
        if (isWriteOver) {
            isWriteOver = false;
            BleHelper.sendData(gatt, cmd, type);
        } else {
            Log.e(TAG, "sendSlbCmd: isWriteOver is false");
        }
    }

}
