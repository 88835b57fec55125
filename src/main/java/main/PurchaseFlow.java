/*
 * Runs a modal purchase dialog paid by SMS for five in-game offers, each listed twice in the item
 * tables. begin selects an item and activates the flow; update draws the dialog and steps a state
 * machine: 0 reveals the description, 1 awaits accept or decline, 2 waits for sending, 3 shows
 * success, 4 failure, 5 handles decline. A finished payment goes through grantItem, which applies
 * the reward, deducts the spent message count and persists limits, the pause flag and gold with
 * saveState; loadState reads them back in the same order.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import app.core.ScreenTransition;
import app.core.SmsSender;
import app.core.TextPager;
import app.core.TextStyle;
import lib.device.config.DeviceConfig;

public final class PurchaseFlow
{
  /**
   * Sent message count and sending status are read through SmsSender's static members.
   */
  private static SmsSender smsSender = new SmsSender();

  /**
   * True while the dialog owns the screen; update returns it.
   */
  private static boolean active = false;

  private static String[] itemCodes = { "GHDC NO", "GHDC NN", "GHDC NH", "GHDC NL", "GHDC NS" };


  private static String[] itemSmsCodes = { "9779", "9579", "9579", "9579", "9579" };


  private static String[] itemDescriptions = { "Liệu Tiger có ngăn cản được tổ chức Cobra? Liệu vùng đất Saint Forest có tránh khỏi thảm họa này? Những câu chuyện hấp dẫn, những trận đánh thú vị đang chờ bạn ở phía sau. Kích hoạt phiên bản chính thức với 2 tin nhắn giá 15K.", "Mua 5000 Ngọc.", "Hồi sinh nhân vật và nhận ngay 500 Ngọc. Bạn sẽ không hoạt động được trong khoảng 10s sau khi hồi sinh.", "Mua thêm 3 loại năng lượng và nhận thêm 2000 Ngọc.", "Chỉ với 5K bạn sẽ nhậnđược 5 lần năng lượng Lửa, Nước và Gỗ thêm vào đó bạn còn được nhận thêm 1000 Ngọc.", "Liệu Tiger có ngăn cản được tổ chức Cobra? Liệu vùng đất Saint Forest có tránh khỏi thảm họa này? Những câu chuyện hấp dẫn, những trận đánh thú vị đang chờ bạn ở phía sau. Kích hoạt phiên bản chính thức với 2 tin nhắn giá 15K.", "Mua 5000 Ngọc.", "Hồi sinh nhân vật và nhận ngay 500 Ngọc. Bạn sẽ không hoạt động được trong khoảng 10s sau khi hồi sinh.", "Mua thêm 3 loại năng lượng và nhận thêm 2000 Ngọc.", "Chỉ với 5K bạn sẽ nhậnđược 5 lần năng lượng Lửa, Nước và Gỗ thêm vào đó bạn còn được nhận thêm 1000 Ngọc." };

  /**
   * Messages needed per item, compared against SmsSender.sentCount.
   */
  private static int[] itemCosts = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };


  // Remaining purchases per item; a negative value never reaches zero and so means no limit.
  private static int[] purchaseLimits = { 1, -1, -1, -1, -1, 1, -1, -1, -1, -1 };

  private static int selectedItem = 0;

  private static int state = 0;

  private static DeviceConfig helper = new DeviceConfig(cMIDlet.instance);

  // Picks which half of the item tables is used.
  private static int slotOffset = DeviceConfig.getVariant();

  private static String[][] defaultSlotCodes = { { "01", "06", "02", "03", "03", "01", "06", "02", "03", "03" }, { "01", "01", "01", "01", "01", "01", "01", "01", "01", "01" } };




  /**
   * Set on the first revealed frame of the success screen, so closing needs a key press on a later
   * frame.
   */
  private static boolean awaitingConfirm = false;


  public static void begin(int startIndex) {
    TextPager.clearPages(false);
    // With slotOffset 1 this moves into the second half of the tables; e.g. startIndex 2 becomes
    // 7.
    selectedItem = startIndex + slotOffset * (itemCosts.length / 2);
    state = 0;
    active = true;
  }

  public static boolean update() {
    if (!active) {
      return false;
    }
    ScreenTransition.fillScreen(GameState.graphics, 536648);
    switch (state) {
      case 0:
        // State 0 falls through to 1 by the empty statement; the two differ only in whether keys
        // are read.
        ;
      case 1:
        // A limit of zero means the item is used up; show a notice and close once it is revealed.
        if (purchaseLimits[selectedItem] == 0) {
          drawDialog("thứ đồ này đã được mua, không cần mua lại.                    ", 640 >> 1, 300 >> 1, 45);

          if (TextPager.isPageRevealed()) {
            state = 0;
            active = false;
            TextPager.clearPages(false);
          }
          break;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(itemDescriptions[selectedItem]);
        // After partial sending, append progress with the remaining count, cost minus sentCount.
        if (SmsSender.sentCount > 0) {
          sb.append(
                  String.valueOf(String.valueOf((new StringBuffer("Bạn đã gửi thành công")).append(SmsSender.sentCount)
                          .append("Chỉ cần gửi lại SMS")
                          .append(itemCosts[selectedItem] - SmsSender.sentCount)
                          .append("SMS thanh toán thành công."))));
        }

        drawDialog(sb.toString(), 640 >> 1, 300 >> 1, 45);
        if (TextPager.isPageRevealed() && !TextPager.hasNextPage()) {
          TextPager.drawFooter(GameState.graphics, "Chấp nhận", "Không ");
          // The first fully revealed frame only moves from 0 to 1, so key input is read from the
          // next frame on.
          if (state == 1) {
            if (Director.isKeyPressed(32768)) {
              // Reload the stored count before deciding, so messages sent earlier count toward the
              // cost.
              SmsSender.sentCount = SmsSender.loadSentCount();
              if (itemCosts[selectedItem] - SmsSender.sentCount <= 0) {
                grantItem();
                state = 3;
              } else {
                String smsCode = null;
                String shortCode = null;

                smsCode = itemCodes[selectedItem];
                shortCode = itemSmsCodes[selectedItem];

                System.out.println("MessDalogID = " + String.valueOf(String.valueOf(selectedItem)));


                if (smsCode == null) {
                  state = 4;
                  break;
                }
                // Sends only the missing number of messages, then waits in state 2.
                smsSender.sendAsync(itemCosts[selectedItem] - SmsSender.sentCount, shortCode, smsCode);
                state = 2;
              }
              TextPager.clearPages(false);
              break;
            }
            if (Director.isKeyPressed(65536)) {
              state = 5;
            }
            break;
          }
          state = 1;
        }
        break;

      case 2:
        drawDialog("Đang gửi", 640 >> 1, 300 >> 1, 45);

        // Leaves state 2 once the text is shown and the sender is idle; a result of 0 counts as
        // success.
        if (TextPager.isPageRevealed() && !SmsSender.isSending()) {
          TextPager.clearPages(false);
          if (SmsSender.getLastResult() == 0) {
            if (SmsSender.sentCount >= itemCosts[selectedItem]) {
              grantItem();
            } else {
              // Too few messages so far: restart the dialog through begin to ask for the rest.
              begin(selectedItem);
            }
          } else {
            state = 4;
          }
        }
        break;

      case 3:
        drawDialog("Nạp thẻ thành công. Chúc bạn chơi vui vẻ!", 640 >> 1, 300 >> 1, 45);

        if (TextPager.isPageRevealed()) {
          if (awaitingConfirm && Director.isKeyPressed(49184)) {
            state = 0;
            active = false;
            TextPager.clearPages(false);
            awaitingConfirm = false;
            Director.clearInput(0);
          } else {
            awaitingConfirm = true;
          }
        }
        break;

      case 4:
        drawDialog("Nạp thẻ thất bại!          ", 640 >> 1, 300 >> 1, 45);

        if (TextPager.isPageRevealed()) {
          // Returns to state 0 but stays active, so the description is shown again.
          state = 0;
          TextPager.clearPages(false);
        }
        break;

      case 5:
        if (TextPager.isPageRevealed()) {
          switch (selectedItem) {
            // Declining item 0 goes back to the menu; any other item just closes the dialog.
            case 0:
              cMIDlet.game.returnToMenu();
              break;

            case 1:
              break;
          }
          state = 0;
          active = false;
          TextPager.clearPages(false);
        }
        break;
    }
    return active;
  }

  private static void grantItem() {
    // Modulo 5 maps both halves of the tables to the same reward.
    switch (selectedItem % 5) {
      case 0:
        GameData.paused = true;
        break;

      case 1:
        GameData.addGold(5000);
        break;

      case 2:
        GameData.restoreMp(0, GameData.getMaxMp(0));
        GameData.heal(0, GameData.getMaxHp(0));
        GameData.addGold(500);
        GameState.actors[0].cooldown = 200;
        break;

      case 3:
        GameData.addItemOfId(21, 1);
        GameData.addItemOfId(22, 1);
        GameData.addItemOfId(23, 1);
        GameData.addGold(2000);
        break;

      case 4:
        GameData.addItemOfId(2, 5);
        GameData.addItemOfId(7, 5);
        GameData.addItemOfId(12, 5);
        GameData.addGold(1000);
        break;
    }

    // Consumes the spent messages and stores the new count so they are not applied twice.
    SmsSender.sentCount -= itemCosts[selectedItem];
    SmsSender.saveSentCount(SmsSender.sentCount);

    // Only positive limits count down; negative ones stay unlimited.
    if (purchaseLimits[selectedItem] > 0) {
      purchaseLimits[selectedItem] = purchaseLimits[selectedItem] - 1;
    }

    saveState();
    state = 3;
  }


  /**
   * Writes one record of ten limit ints, the pause flag, then gold; record 1 is replaced once it
   * exists, and errors are ignored.
   */
  public static void saveState() {
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    byte[] record = null;
    try {
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);

      for (int i = 0; i < purchaseLimits.length; i++) {
        dos.writeInt(purchaseLimits[i]);
      }

      dos.writeBoolean(GameData.paused);
      dos.writeInt(GameData.gold);

      record = baos.toByteArray();
      baos.close();
      dos.close();
    } catch (Exception e) {}



    try {
      RecordStore store = RecordStore.openRecordStore("buylikeTiger_E62", true);

      if (store.getNumRecords() > 0) {
        store.setRecord(1, record, 0, record.length);
      } else {

        store.addRecord(record, 0, record.length);
      }

      store.closeRecordStore();
    } catch (Exception e) {}
  }


  /**
   * Reads the fields in the exact order saveState writes them; with no record the current values
   * are kept.
   */
  public static void loadState() {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      RecordStore rs = RecordStore.openRecordStore("buylikeTiger_E62", true);
      if (rs.getNumRecords() > 0) {
        byte[] data = rs.getRecord(1);
        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);

        for (int i = 0; i < purchaseLimits.length; i++) {
          purchaseLimits[i] = dis.readInt();
        }

        GameData.paused = dis.readBoolean();
        GameData.gold = dis.readInt();

        bais.close();
        dis.close();
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }

  /**
   * Draws a bordered box and paged text, then reads keys to reveal, advance or step back a page.
   */
  private static void drawDialog(String text, int x, int y, int spaceBetweenLine) {
    drawFrame(GameState.graphics, 0, 45, 320, 150, 4263240, 16706981);
    drawFrame(GameState.graphics, 1, 46, 318, 148, 16706981, 9207808);

    // Left margin is half of 6 plus charWidth; e.g. charWidth 10 gives 8.
    TextPager.drawPagedText(GameState.graphics, text, 15597476, 320 - (318 - TextStyle.charWidth) + 4 >> 1, 51, 320 - TextStyle.charWidth, 142);

    // A first press completes the page reveal; a press on a revealed page moves to the next page.
    if (Director.isKeyPressed(51488)) {
      if (!TextPager.isPageRevealed()) {
        TextPager.revealPage();
      } else if (!TextPager.nextPage()) {}

      return;
    }
    if (Director.isKeyPressed(1028)) {
      if (TextPager.isPageRevealed()) {
        TextPager.previousPage();
      } else {
        TextPager.revealPage();
      }
    }
  }


  /**
   * The inner fill is inset by one pixel, leaving a 1-pixel border in the outer colour; the clip
   * stays set to the frame.
   */
  private static void drawFrame(Graphics g, int x, int y, int width, int height, int outerColor, int innerColor) {
    g.setClip(x, y, width, height);
    g.setColor(outerColor);
    g.fillRect(x, y, width, height);
    g.setColor(innerColor);
    g.fillRect(x + 1, y + 1, width - 2, height - 2);
  }
}
