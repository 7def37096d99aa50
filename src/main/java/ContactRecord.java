/*
 * Runs one share or upload operation after gathering its inputs, prompting for any that are
 * missing. start stores the login flag and callback, then reset clears the shared receiver, email
 * and title fields in AppController. checkPreconditions pushes a ConnectionTask or ContactPicker
 * screen for the first missing input and returns false; startWorker repeats the checks and, once
 * they pass, runs run() on a minimum-priority thread. run picks a local action for shareId below
 * 10, or sends the comic's frames as JPEGs with descriptive headers for 10 and above. It then
 * reports the outcome through GameScreen.showMessage.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

// Async operation dispatcher. start() clears the shared inputs, opens ConnectionTask or ContactPicker
// when inputs are missing, and otherwise runs the operation on a background thread.
public class ContactRecord implements Runnable {
  public String text = "";
  public int shareId = -1;
  public boolean hasError = false;
  public boolean busy = false;
  public boolean sendToReceivers = false;
  public boolean sendStripTitle = false;
  public String description = null;
  public boolean sendSenderEmail = false;
  public boolean sendReceiverEmail = false;
  public boolean needsLogin = false;
  public boolean uploadAsTemplate = false;
  public boolean isRunning = false;
  public boolean formOnly = false;

  private boolean forceLogin;
  public Callback request = null;
  public boolean notifyOnFinish = false;
  public boolean retryAllowed = true;
  public boolean checkFriendStatus = false;
  public boolean requested = false;

  private static ConnectionTask connectionTask = null;
  private static ContactPicker receiverTask = null;

  public void start(boolean forceLogin, Callback cb) {
    this.forceLogin = forceLogin;
    this.request = cb;
    // Inputs are cleared here, so every started operation whose flags ask for receivers, emails or
    // a title prompts for them again.
    reset();
  }

  public void reset() {
    // Phone number and password are not cleared, so a valid login carries over between operations.
    AppController.receiverPhones = null;
    AppController.receiverNames = null;
    AppController.senderEmail = null;
    AppController.receiverEmail = null;
    AppController.stripTitle = null;
    try {
      if (checkPreconditions()) startWorker();
    } catch (Exception e) {
      GameScreen.showMessage(e.getMessage());
    }
  }

  // Returns false if a prerequisite step (login, receiver selection, etc.) launched a prompt screen
  // and the operation should not start yet.
  public boolean checkPreconditions() throws Exception {
    // A form-only operation always shows the ConnectionTask and never reaches the worker, because
    // startWorker also refuses to spawn when formOnly is set.
    if (formOnly) {
      connectionTask = new ConnectionTask(this);
      // The constructor reports failure through its error field; the exception is caught in reset
      // or startWorker and shown as a message.
      if (connectionTask.error != null) throw new Exception(connectionTask.error);
      AppController.pushScreen(connectionTask);
      return false;
    }
    // Login is prompted when forced, when either credential is null, or when the phone number is
    // under 3 or the password under 5 characters. forceLogin is cleared so the next check does not
    // prompt again.
    if (needsLogin && (forceLogin || AppController.phoneNumber == null || AppController.password == null || AppController.phoneNumber.length() < 3 || AppController.password.length() < 5)) {
      forceLogin = false;
      connectionTask = new ConnectionTask(this);
      if (connectionTask.error != null) throw new Exception(connectionTask.error);
      AppController.pushScreen(connectionTask);
      return false;
    }
    if ((sendSenderEmail && AppController.senderEmail == null) || (sendReceiverEmail && AppController.receiverEmail == null)) {
      connectionTask = new ConnectionTask(this);
      if (connectionTask.error != null) throw new Exception(connectionTask.error);
      AppController.pushScreen(connectionTask);
      return false;
    }
    // Only the password is checked here; a 4-character password still triggers the prompt.
    if (checkFriendStatus && (AppController.password == null || AppController.password.length() < 5)) {
      connectionTask = new ConnectionTask(this);
      if (connectionTask.error != null) throw new Exception(connectionTask.error);
      AppController.pushScreen(connectionTask);
      return false;
    }
    if (sendStripTitle && AppController.stripTitle == null) {
      connectionTask = new ConnectionTask(this);
      if (connectionTask.error != null) throw new Exception(connectionTask.error);
      AppController.pushScreen(connectionTask);
      return false;
    }
    // Receivers are checked last, so they are picked only after login, email and title inputs are
    // present.
    if (sendToReceivers && AppController.receiverPhones == null) {
      receiverTask = new ContactPicker(this, notifyOnFinish);
      AppController.pushScreen(receiverTask);
      return false;
    }
    return true;
  }

  /**
   * Rechecks the inputs first, so calling it with anything still missing pushes the prompt screen
   * instead of starting the thread.
   */
  public void startWorker() {
    try {
      if (!checkPreconditions()) return;
      if (!isRunning && !formOnly) {
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
      }
    } catch (Exception e) {
      GameScreen.showMessage(e.getMessage());
    }
  }

  public void run() {
    // Counts live workers in a shared counter, decremented at the end of run.
    AppController.activeThreads++;
    // shareId -1 (the default) and the unlisted values below 10 fall into the empty default branch
    // and do nothing.
    if (shareId < 10) {
      switch (shareId) {
        default:
          break;

        case 1:
          AppController.comicDoc.saveProject(AppController.stripTitle);
          break;

        case 2:
          AppController.comicDoc.exportJpegs(AppController.stripTitle);
          break;

        case 3:
          // 85 is the JPEG quality passed along with the receivers and the comic; the returned
          // text is shown directly.
          GameScreen.showMessage(MmsSender.sendMms(AppController.receiverPhones, AppController.comicDoc, 85));
          break;

        case 5:
          checkReceiverNumbers();
          break;

        case 6: // upload receiver list to server
          uploadReceivers();
          break;

        case 7: // open friend status page in browser
          openFriendStatus();
          break;
      }

    } else if (shareId >= 10) // shareId >= 10 means an upload sent with this share id
    {
      Vector headers = new Vector();
      headers.addElement(new Header("share_id", "" + shareId));
      // A template upload declares one frame, matching the single-frame document built below,
      // although the text and template headers still cover every used frame.
      int frameCount = uploadAsTemplate ? 1 : AppController.comicDoc.getUsedFrameCount();
      headers.addElement(new Header("frame_count", "" + frameCount));
      headers.addElement(new Header("platform", "" + DeviceInfo.platform));
      headers.addElement(new Header("text_encoding", System.getProperty("microedition.encoding")));
      headers.addElement(new Header("locale", System.getProperty("microedition.locale")));
      // Overlay texts of each frame are joined with a trailing space each, e.g. "Hi" and "there"
      // become "Hi there ", then Base64-encoded into frame_<i>_text.
      for (int i = 0; i < AppController.comicDoc.getUsedFrameCount(); i++) {
        Document frame = AppController.comicDoc.getFrame(i);
        String allText = "";
        if (frame.getOverlays() != null)
          for (int j = 0; j < frame.getOverlays().size(); j++)
            allText = allText + ((Sprite) AppController.comicDoc.getFrame(i).getOverlays().elementAt(j)).getText() + " ";
        headers.addElement(new Header("frame_" + i + "_text", Base64.encode(allText.getBytes())));
        for (int j = 0; j < AppController.comicDoc.getFrame(i).getItems().size(); j++) {
          StickerView item = (StickerView) AppController.comicDoc.getFrame(i).getItems().elementAt(j);
          // A negative stickerId marks an item with no template and is sent as the literal "no
          // template".
          if (item.stickerId < 0)
            headers.addElement(new Header("frame_" + i + "_template_" + j, "no template"));
          else
            headers.addElement(new Header("frame_" + i + "_template_" + j, "" + item.stickerId));
        }
      }
      if (sendSenderEmail) headers.addElement(new Header("sender_email", "" + AppController.senderEmail));
      if (sendReceiverEmail) headers.addElement(new Header("receiver_email", "" + AppController.receiverEmail));
      // receiverNames is read with the same index as receiverPhones, so both lists must have equal
      // length.
      if (sendToReceivers) {
        for (int i = 0; i < AppController.receiverPhones.size(); i++) {
          headers.addElement(new Header("receiver_name_" + i, Base64.encode(((String) AppController.receiverNames.elementAt(i)).getBytes())));
          headers.addElement(new Header("receiver_phone_" + i, (String) AppController.receiverPhones.elementAt(i)));
        }
      }
      if (uploadAsTemplate) headers.addElement(new Header("upload_type", "1"));
      else headers.addElement(new Header("upload_type", "0"));
      // A null or empty title is replaced by untitledName, so strip_title is never empty when
      // requested.
      if (sendStripTitle) {
        if (AppController.stripTitle != null) {
          if (AppController.stripTitle.length() > 0)
            headers.addElement(new Header("strip_title", "" + Base64.encode(AppController.stripTitle.getBytes())));
          else
            headers.addElement(new Header("strip_title", "" + Base64.encode(AppController.untitledName.getBytes())));
        } else
          headers.addElement(new Header("strip_title", "" + Base64.encode(AppController.untitledName.getBytes())));
      }
      // Basic credentials are phone:password encoded in Base64, e.g. "123:secret" becomes the
      // Base64 of those bytes.
      String auth = AppController.phoneNumber + ":" + AppController.password;
      auth = Base64.encode(auth.getBytes());
      headers.addElement(new Header("authorization", "Basic " + auth));
      int ret = 0;
      // An exception leaves ret at 0, which falls to the default branch and shows the generic
      // message 77.
      try {
        if (!uploadAsTemplate) ret = upload(AppController.uploadUrl, AppController.comicDoc, headers);
        else {
          // Template uploads send a fresh one-frame document holding only the first frame of the
          // comic.
          ComicDocument page = new ComicDocument(1);
          page.insertFrame(AppController.comicDoc.getFrame(0), 0);
          ret = upload(AppController.uploadUrl, page, headers);
        }
      } catch (Exception e) {
      }
      System.out.println("Share rc: " + ret);
      // -3 shows nothing, -2 shows message 317, 200 shows 162, 401 shows 163, and 403 or any other
      // code shows 77.
      switch (ret) {
        case -3:
          break;
        default:
          GameScreen.showMessage(LocaleStrings.getString(77));
          break;
        case -2:
          GameScreen.showMessage(LocaleStrings.getString(317));
          break;
        case HttpConnection.HTTP_OK:
          GameScreen.showMessage(LocaleStrings.getString(162));
          break;
        case HttpConnection.HTTP_UNAUTHORIZED:
          GameScreen.showMessage(LocaleStrings.getString(163));
          break;
        case HttpConnection.HTTP_FORBIDDEN:
          GameScreen.showMessage(LocaleStrings.getString(77));
          break;
      }
    }
    AppController.activeThreads--;
  }

  private void checkReceiverNumbers() {
    // Message 341 is shown only when every receiver number matches the prefix from string 340; an
    // empty receiver list also counts as all matching.
    String prefix = LocaleStrings.getString(340);
    boolean allMatch = true;
    for (int i = 0; i < AppController.receiverPhones.size(); i++) {
      if (!AppController.matchesNumber((String) AppController.receiverPhones.elementAt(i), prefix))
        allMatch = false;
    }
    if (allMatch) {
      GameScreen.showMessage(LocaleStrings.getString(341));
    }
  }

  /**
   * Sends receiver names (Base64) and phones as headers on a POST with no body, authenticated like
   * the frame upload.
   */
  private void uploadReceivers() {
    Vector headers = new Vector();
    headers.addElement(new Header("text_encoding", System.getProperty("microedition.encoding")));
    String auth = AppController.phoneNumber + ":" + AppController.password;
    auth = Base64.encode(auth.getBytes());
    headers.addElement(new Header("Authorization", "Basic " + auth));
    for (int i = 0; i < AppController.receiverPhones.size(); i++) {
      headers.addElement(new Header("receiver_name_" + i, Base64.encode(((String) AppController.receiverNames.elementAt(i)).getBytes())));
      headers.addElement(new Header("receiver_phone_" + i, (String) AppController.receiverPhones.elementAt(i)));
    }
    int ret = 0;
    try {
      ret = post(AppController.postUrl, headers);
    } catch (Exception e) {
    }
    // 403 and unknown codes share message 77; success shows 271 instead of the upload's 162.
    switch (ret) {
      case -3:
        break;
      case HttpConnection.HTTP_FORBIDDEN:
      default:
        GameScreen.showMessage(LocaleStrings.getString(77));
        break;
      case -2:
        GameScreen.showMessage(LocaleStrings.getString(317));
        break;
      case HttpConnection.HTTP_OK:
        GameScreen.showMessage(LocaleStrings.getString(271));
        break;
      case HttpConnection.HTTP_UNAUTHORIZED:
        GameScreen.showMessage(LocaleStrings.getString(163));
        break;
    }
  }

  private void openFriendStatus() {
    try {
      // The browser logs in on the page itself: the credentials stay out of the address.
      ComeksMIDlet.instance.platformRequest(AppController.baseUrl + "/mobile/community/friendstatus/");
    } catch (ConnectionNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the response code, or -1 on any exception; note it appends Content-Type to the
   * caller's header vector.
   */
  public int upload(String url, ComicDocument page, Vector headers) {
    int rc = -1;
    headers.addElement(new Header("Content-Type", "comeks/jpeg"));
    try {
      ProgressHttpOutputStream out = FileNet.fetchData(url, headers, HttpConnection.POST);
      rc = out.getResponseCode();
      // A code of 0 after opening means the request waits for its body; any other code is returned
      // without sending frames.
      if (rc == 0) {
        // Each used frame of the given document is written as a quality-85 JPEG into the same
        // stream, in frame order.
        for (int i = 0; i < page.getUsedFrameCount(); i++) page.getFrame(i).writeJpeg(85, out);
        out.flush();
        // The final code is read only after the whole body is flushed.
        out.fetchResponseCode();
        rc = out.getResponseCode();
      }
    } catch (Exception e) {
      rc = -1;
    } finally {
      // The progress indicator is reset whether the upload succeeds, fails or throws.
      GameScreen.setProgress(-1, "");
    }
    return rc;
  }

  /**
   * Same request flow as upload but without a body or content type; exceptions yield -1.
   */
  public int post(String url, Vector headers) {
    int rc = -1;
    try {
      ProgressHttpOutputStream out = FileNet.fetchData(url, headers, HttpConnection.POST);
      rc = out.getResponseCode();
      // A cancelled or failed request has no body to send.
      if (rc == 0) {
        out.flush();
        out.fetchResponseCode();
        rc = out.getResponseCode();
      }
      GameScreen.setProgress(-1, "");
    } catch (Exception e) {
      rc = -1;
    }
    return rc;
  }
}
