/*
 * Holds the game's fixed player-facing text as static arrays: music track keys, hints, credit
 * lines, help screen lines, place names, item names, story scenes, tutorial prompts, quest
 * objectives and two button captions. Nothing here reads, combines or formats them. Each array is
 * a plain lookup table whose fields have package access, so only code in package main can reach
 * them. An entry is addressed only by its position, so inserting, removing or reordering an
 * element shifts every later index. The only work done at run time is building the arrays when the
 * class is initialised.
 */
package main;

/**
 * Declared final, so it cannot be subclassed. It has no instance fields, so an instance would hold
 * no state. Every field is static and is initialised once, in the order written, when the class is
 * first initialised; no field here depends on another, so that order has no effect on the values.
 */
public final class GameText {
    /**
     * Four track keys at indices 0 to 3. The reference is final, but a Java array stays writable,
     * so an element can still be replaced at run time; only reassigning the whole field is
     * blocked.
     */
    static final String musicNames[]={"menu","city1","city2","battle"};
    static final String tips[]={
        "H\u00e3y chuy\u1EC3n m\u1ED9t ph\u1EA7n s\u1EE9c m\u1EA1nh c\u1EE7a ng\u01B0\u01A1i v\u00E0o v\u0169 kh\u00ED \u0111\u1EC3 t\u0103ng kh\u1EA3 n\u0103ng chi\u1EBFn \u0111\u1EA5u.",
        "B\u1EA1n c\u00F3 th\u1EC3 mua th\u00EAm n\u0103ng l\u01B0\u1EE3ng t\u1EEB Tree Soul.",
        "B\u1EA1n c\u00F3 th\u1EC3 t\u1EA1o th\u00EAm nhi\u1EC1u ngu\u1ED3n n\u0103ng l\u1EF1c t\u1EA1i Tree Soul.",
        "H\u00e3y ki\u1EC3m tra t\u1EEBng ch\u1EB7ng, c\u00F3 th\u1EC3 c\u00F3 m\u1ED9t v\u00E0i kho b\u00E1u \u0111ang b\u1ECB \u1EA9n gi\u1EA5u.",
        "M\u1ED7i ch\u1EB7ng \u0111\u1EC1u c\u00F3 3 c\u1EA5p \u0111\u1ED9 t\u1EEB kh\u00F3 \u0111\u1EBFn d\u1EC5.",
        "Vi\u1EC7c \u0111\u00E1nh gi\u00E1 s\u1EE9c m\u1EA1nh c\u1EE7a t\u1EEBng Boss trong c\u00E1c tr\u1EADn chi\u1EBFn s\u1EBD \u1EA3nh h\u01B0\u1EDFng \u0111\u1EBFn s\u1ED1 \u0111i\u1EC3m th\u01B0\u1EDFng m\u00E0 b\u1EA1n \u0111\u1EA1t \u0111\u01B0\u1EE3c.",
        "Nh\u1EEFng \u0111\u00F2n \u0111\u00E2m li\u00EAn ti\u1EBFp c\u00F3 th\u1EC3 t\u1EA1o ra \u0111\u00F2n t\u1EA5n c\u00F4ng li\u00EAn ho\u00E0n.",
        "V\u1EDBi m\u1ED9t \u0111o\u1EA1n \u0111\u01B0\u1EDDng ch\u1EA1y d\u00E0i nh\u00E2n v\u1EADt ch\u00EDnh c\u00F3 th\u1EC3 bi\u1EBFn th\u00E0nh m\u1ED9t ch\u00FA h\u1ED5 th\u1EF1c th\u1EE5!",
        "V\u1EDBi vi\u1EC7c t\u1EA1o ra 100 \u0111\u00F2n li\u00EAn ho\u00E0n \u0111\u1EC3 gi\u00E0nh \u0111\u01B0\u1EE3c th\u00E0nh t\u00EDch \u0110\u1ED9c nh\u1EA5t v\u00F4 nh\u1ECB.",
        "\u0110\u00F3ng b\u1EA3n \u0111\u1ED3 mini \u0111\u1EC3 ch\u01A1i game m\u1ED9t c\u00E1ch thu\u1EADn ti\u1EC7n h\u01A1n."
    };
    /**
     * Five credit lines in the order written, indices 0 to 4. Unlike the two arrays above, this
     * field is not final, so code in the package can replace the whole array as well as single
     * elements.
     */
    static String credits[]={
        "Version 1.0","opyright \u00a9 Northwind ",
        "Games Studio Inc.","Ltd www.games.example","Tel: +15550100"
    };

    /**
     * Help screen text, one short line per element, 40 elements in all. An introduction runs from
     * index 0 to 9, a single separator entry sits at index 10, and the controls section starts
     * with its heading at index 11. From there the lines mostly alternate: a key label ending in a
     * colon, then the action it performs on the next element. The bracketed note spans three
     * elements, so an element is not always a whole sentence, and code that splits or wraps these
     * lines cannot assume one.
     */
    static String helpLines[]={
        "Giới thiệu:","Cobra là một tổ chức khủng bố điên rồ","Chúng luôn muốn phá hủy các cánh rừng.","Phá vỡ sự cân bằng sinh thái.","Vì vậy Tree Soul cần tập hợp lại các sức mạnh","Và một người đứng ra bảo vệ","chính là Tiger. Vì sự an toàn của Rừng cây","đã phải cầm vũ khí lên để chiến đấu.","Nào hãy bước tiếp trên con đường","bảo vệ thiên nhiên!","……","Điều khiển:","Phím chọn trái: Đồng ý","Phím chọn phải: Quay lại","Phím Ok hoặc phím số 5:","Tấn công","Bạn đâm địch thủCó thể tạo ra các chiêu liên hoàn","Phím trái/ Phím số 4:","Di chuyển sang trái","Phím phải/ Phím số 6:","Di chuyển sang phải","Phím lên/ Phím số 2:","Nhảy","Phím số1/Phím số3:","Nhảy.","（Phím lên trên hoặc phím số 2","trên không nhảy liên tục","Phím Ok hoặc phím số 5Tấn công trên không）","Phím xuống dưới hoặc phím số 8:","Trượt xuống dưới","Phím số 7:","Hố thời gian.","Phím số 9:","Các kỹ năng nhảy tắt.","Phím số 0:","Phím tắt để tấn công.","Phím #:","Thuốc phục hồi.","Phím *:","Thuốc MP."
    };

    static {
        // Skill hint lines; not referenced anywhere
        String[] skillHints={"Các kỹ năng nhảy tắt","sử dụng nó.","Hố thời gian","Sử dụng nó."};
    }

    /**
     * Seven place names at indices 0 to 6, in the order written. No other data is stored with them
     * here, so any link from a name to a map area or level rests only on its index.
     */
    static String[] locationNames={
        "Saint Forest","Người bảo vệ rừng","Núi Đá Đỏ","Khu rừng Bí hiểm",
        "Sa mạc Chết chóc","Trụ sở Corbra","Quay lại ngọn núi."
    };
    /**
     * Item text stored as 26 pairs of name and description, 52 elements in total. Pair k has its
     * name at index 2k and its description at 2k+1; an empty string marks an item with no
     * description. For example, pair 21 gives index 42 for the first energy item and index 43 for
     * its description, which is one of the few non-empty ones. Pairs 19 and 20 have exactly the
     * same name, so a name cannot serve as a unique key. Pairs 15 and 16 differ only by a trailing
     * space, so trimming before a comparison would merge them. Elements must be added two at a
     * time, or every later name and description swap slots.
     */
    static String[] itemNames={
        "MP Lửa thấp","","MP Lửa trung bình","","MP Lửa cao","","MP Lửa siêu cấp","",
        "MP Lửa tối đa","","MP Nước thấp","","MP Nước trung bình","","MP Nước cao","","MP Nước siêu cấp","","MP Nước tối đa","",
        "MP Gỗ thấp","","MP Gỗ trung bình","","MP Gỗ cao","","MP Gỗ siêu cấp","","MP Gỗ tối đa","","Lửa ","","Lửa","","Nước ","","Nước","","Gỗ","","Gỗ","",
        "Năng lượng Lửa","Tập hợp năng lượng","Năng lượng Nước","Tập hợp năng lượng","Năng lượng Gỗ","Tập hợp năng lượng","Thuốc phục hồi","","Thuốc hồi phục MP",""
    };
    /**
     * Story scenes as a jagged array. The outer index picks a scene, and the inner array lists
     * that scene's lines in speaking order. Scenes run from one line up to eleven, and the outer
     * array has 73 scenes, at indices 0 to 72. Most lines start with a speaker name followed by a
     * colon, so splitting at the first colon gives speaker and text. The scene at index 34,
     * however, opens with two lines that have no colon, and the scene at index 54 holds only an
     * empty string. Any code that splits these lines must therefore cope with a missing separator
     * and with empty text. Because scenes are found by position alone, inserting a scene in the
     * middle renumbers every scene after it.
     */
    static String[][] dialogues=new String[][]{
        {"Tree Soul:Những tay thợ săn đang ở phía trước, hãy ngăn cản chúng lại."},
        {"Tiger:Những tên thợ săn kia! Hãy rời khỏi đây ngay lập tức!",
            "Tay sai:Oh? Đó chắc chắn là một con vật Quý hiếm. Ông chủ chắc sẽ thưởng cho chúng ta hậu hĩnh nếu bắt được nó.",
            "Tiger:Muốn bắt ta ư? Đừng hòng!",
            "Tree Soul:Ấn phím số 5 để tấn công và tiếp tục ấn để tạo ra các đòn liên hoàn."},
        {"Tree Soul:Tiger, khi đối thủ của Ngươi bị đẩy tung lên trời, ngươi có thể nhảy và tiếp tục tấn công hắn."},
        {"Tree Soul:Sau đòn tấn công trên không cuối cùng, địch thủ của ngươi sẽ bị rơi xuống. Đó chính là một cơ hội tốt để ngươi tung ra các đòn tấn công tiếp theo."},
        {"Tree Soul:Nếu ngươi thành công, đó sẽ là cơ hội hiếm hoi, hãy ấn phím phải và sử dụng đòn tấn công hủy diệt!"},
        {"Tree Soul:Khi tiêu diệt được một địch thủ, điều này sẽ tạo ra một thành tích, “ Nature và Smooth” ngươi sẽ được nhận thêm 1 phần năng lượng."},
        {"Tiger:Haha, Thật mạnh mẽ!","Tree Soul:Chúng chỉ là những kẻ tay sai. Tiger, ngươi cần bắt sống Corleone, điều này mới có thể giải quyết tận gốc vấn đề","Tiger:Đã hiểu.","Tree Soul:Corleone đang ở phía trước"},
        {"Tree Soul:Khi gặp tường chắn hãy ấn phím số 2 để nhảy ngược lại"},
        {"Tree Soul:Nhấn 2 lần phím 4/6 để có thể tấn công chớp nhoáng. Khi nhảy trên không vẫn có thể tấn công chớp nhoáng từ một khoảng cách nhất định. Đòn tấn công này có khả năng sát thương cao."},
        {"Tree Soul:Những tay thợ săn đã đặt rất nhiều những cái bẫy ở trong rừng. Nếu va phải các cành cây mềm ngươi có thể khởi động chúng. Vì vậy nếu ngươi không phải người quá may mắn thì hãy học theo các mẹo sau để tránh chúng.","Tree Soul:Những cành cây mềm không chỉ khiến những chiếc bẫy hoạt động mà chúng còn là nguồn tài nguyên quý giá."},
        {"Tree Soul:Sử dụng kỹ năng để tiêu diệt toàn bộ địch thủ một cách nhanh chóng. Ấn phím 7/9 để tung ra chúng, việc sử dụng kỹ năng sẽ tiêu tốn nhiều MP."},
        {"Tree Soul:Ấn phím xuống dưới/ hoặc phím 8 để băng qua khu vực duyên hải( Eo đất)"},
        {"Tiger:Ngươi có phải là Người đứng đầu tổ chức Cobra, Corleone?","Corleone:( Đang suy nghĩ) Đó là một loài thú quý hiếm, chắc hẳn nó sẽ rất giá trị!","Corleone:Đúng vậy, ngươi là ai?","Tiger:Ta là người bảo vệ thiên nhiên, ta không muốn làm hại ngươi. Vì vậy hãy rời khỏi đây ngay.","Corleone:Người bảo vệ rừng? Ta nghĩ ngươi còn chưa thể chăm sóc tốt cho chính bản thân mình.","Tiger:Muốn đấu với ta không?","Corleone:Được đó! Ta sẽ bắt ngươi và thu được một món hời."},
        {"Tay sai:Ông chủ! Người không cần tự mình làm điều đó.","Corleone:Được thôi. Ta nhường nó cho ngươi, hãy bảo đảm rằng con thú đó còn sống.","Tay sai:Vâng!"},
        {"Tiger:Chúng quá đông!"},
        {"Tree Soul:Tiger! Ngươi có thể sử dụng các kỹ năng để tăng uy lực cho các đòn đánh.","Tree Soul:Sử dụng kỹ năng sẽ tiêu tốn XP, được biểu thị bằng thanh năng lượng màu vàng. Khi chiến đấu ATT và DEF sẽ bị tiêu tốn."},
        {"Tree Soul:Uy lực của các kỹ năng sẽ giảm dần. Ấn phím số 9 để bỏ qua những trận chiến ác liệt."},
        {"Corleone:Dường như những đòn đó không thể sát thương ngươi. Tốt lắm, hãy để nó cho ta.","Tiger:Corleone, ngươi vẫn muốn chiến đấu tiếp ư? Ngươi nên biết rằng bảo vệ thiên nhiên cũng chính là bảo vệ cuộc sống của chính ngươi.","Corleone:Ngươi có thể nói thế khi ngươi nằm trong cái cũi mà ta sẽ giành riêng cho Ngươi!"},
        {"Tiger:Khỉ thật!","Tree Soul:Tiger, hãy cầm lấy cây cung, nhắm bắn chính xác để tung ra đòn tấn công có hiệu lực đặc biệt cao"},
        {"Corleone:Oh, không tồi."},
        {"Corleone:Sao có thể chứ!","Tiger:Hãy mang người của ngươi ra khỏi đây ngay!","Corleone:Lần này ngươi đã thắng, nhưng ta sẽ còn quay lại. Một ngày nào đó ta sẽ bắt được ngươi! Hãy nhớ đấy!"},
        {"Tiger:Tất cả đã được an toàn. Ta cần quay trở lại Tree Soul."},
        {"Tree Soul:Tiger, ngươi thật giỏi, tất cả lũ Cobra đều đã bị đuổi đi.","Tiger:Nhưng Corleone nói rằng hắn sẽ còn quay lại."},
        {"Chị gái:Chúng ta đã có ngươi."},
        {"Tree Soul:Oh? Có thứ ánh sáng màu đỏ phát ra từ cơ thể Ngươi? Đó có phải là thứ năng lượng từ lửa?","Tiger:Đúng vậy, nhưng ta không biết cách sử dụng chúng.","Tree Soul:Thật huyền diệu, đó là một trong 4 nguyên tố chính cấu thành nên thế giới, người sở hữu thứ năng lực này sẽ vô cùng quyền lực.","Tree Soul:Tiger, hãy ấn phím phải để chuyển nguồn năng lượng từ lửa này sang vũ khí của Ngươi!"},
        {"Tree Soul:Tốt lắm. Ngươi đã làm được. Nhìn xem, vũ khí của ngươi đã chuyển thành một ngọn lửa.","Tiger:Ta có thể cảm thấy sức mạnh toát ra từ nó."},
        {"Tiger:Tốt , ta cần chú ý đến sự việc này.","Tree Soul:Tiger, Nếu ngươi có thể làm tốt hơn thì sức mạnh của ngươi sẽ tăng lên rất nhiều.","Tiger:Được, Vậy ta nên làm gì bây giờ?","Tree Soul:Núi Đá Đỏ đã bị hủy diệt. Cây cối hầu như đã bị tàn phá. Hãy cố gắng cứu những cây còn sống sót.","Tiger:Được ta sẽ đi tới cánh rừng rộng lớn đó."},
        {"Tiger:Khỉ thật! Cây cối hầu như đã bị chặt phá hoàn toàn."},
        {"Tiger:Cây cối, hãy hồi sinh."},
        {"Tiger:Có một cánh rừng khác vẫn còn có những cây sống sót."},
        {"Tiger:Cái gì?!"},
        {"Tiger:Nó ở đâu?","Tree Soul:Tiger, những thứ ở đó đều được tạo ra từ những thứ vô cùng đặc biệt, hãy cẩn thận đừng chạm vào chúng!!"},
        {"Tiger:Elephant, Cái gì xảy ra với ngươi vậy?","Elephant:Hụ hụ","Tree Soul:Tiger, con voi này đã bị Cobra đầu độc. Chỉ khi hủy hoại được tấm áo giáp sắt này thì chúng ta mới cứu sống được nó.","Tiger:Được, để ta loại bỏ tấm áo giáp đó!"},
        {"Elephant:Ah! Cảm ơn Tiger.","Tiger:Không có gì, Mike - lãnh đạo của Cobra đang ở đâu?","Elephant:Hắn ta đã rời khỏi đây sau khi triệt hạ toàn bộ cánh rừng, giờ chúng đang đi tới Dark Forest.","Tiger:Cái gì? Khỉ thật! Ta phải ngăn cản hắn.","Elephant:Tiger, Ta có một yêu cầu. Bọn chúng đã bắt tất cả những chú voi lao động như những kẻ nô lệ. Một vài con còn bị cắt cả ngà. Nếu ngươi gặp chúng hãy giải cứu chúng.","Tiger:Ta sẽ làm vậy."},
        {"Ringing……","Mike nhận điện thoại","Mike:Xin chào! Mike đây","Corleone:Mike, mọi thứ vẫn ổn chứ?","Mike:Vẫn ổn, người đừng lo. Tôi không lo lắng về kẻ tự xưng là Người bảo vệ thiên nhiên đó.","Corleone:Hãy cẩn thận, Ta cần nó còn sống.","Mike:Vâng, tôi hiểu."},
        {"Mike:Thật vớ vẩn. Nhưng nó sẽ là của ta khi ta thu phục nó.","Tiger:Ta sẽ bắt ngươi phải trả giá vì những hành động của mình."},
        {"Mike:Hừm hắn quá mạnh!"},
        {"Tiger:Mike đã bị đánh bại, mọi thứ đang dần được hồi si"},
        {"Tiger:Tree Soul, Mike đã chết. Ta đang đi đến căn cứ chính của ","Tree Soul:Ta nghĩ hắn không ở đó, Hắn đang trên đường đi tới Sa mạc chết chóc.","Tiger:Tại sao Hắn đi tới đó?","Tree Soul:Ta không biết, có lẽ có một bí mật nào đó.","Tiger:Ta cần tìm hắn.","Tree Soul:Ta nghĩ đó có thể là một cái bẫy. Hãy cẩn thận!","Tiger:Được, ta sẽ chú ý"},
        {"Tiger:Dường như ngươi đang gặp một vấn đề giống với loài Voi.","quý hiếm:……"},
        {"quý hiếm:Quay trở lại ngay!","Tiger:Tại sao?","quý hiếm:Corleone đã lừa ngươi rời khỏi đó, và bây giờ hắn đang trên đường tới Saint Forest!","Tiger:AH! Ta cần quay lại ngay!"},
        {"Tiger:Khỉ thật! Ta đã tới muộn.","Tiger:Tree Soul.","Tree Soul:Tiger, chúng ta bị lừa. Chúng đã bắt chị của ngươi đi.","Tiger:Tại sao? Chị ấy đã đánh giá đối phương quá thấp.","Tree Soul:Không. Chúng đã đánh thuốc mê cô ấy. Vì vậy cô ấy không còn khả năng chiến đấu.","Tiger:Quỷ tha ma bắt chúng đi!","Tiger:Để ta hồi phục sinh lực cho ngươi trước.","Tree Soul:Tiger, khu rừng này đầy tử khí. Ngươi sẽ không thể tự mình tái sinh năng lượng. Hãy đi cứu chị gái ngươi, chỉ khi có đầy đủ hai người thì ngươi mới có thể phục hồi năng lượng.","Tiger:Nhưng ngươi…","Tree Soul:Ta không sao. Hãy đi tìm cô ấy đi.","Tiger:Được. Chắc hẳn chúng đã mang chị ấy đến căn cứ của Corbra!"},
        {"Corleone:Hắn đang đến!","Tiger:Chị gái ta đâu?","Corleone:Ngươi sẽ được gặp cô ta sớm thôi!"},
        {"Corleone:Khỉ thật. Ta phải mạnh mẽ hơn!","Corleone:Nếu muốn gặp cô ta, hãy đi theo ta."},
        {"Tiger:Chị !"},
        {"Chị gái:Coi chừng, chúng có máy bay!"},
        {"Corleone:Ta không nghĩ ngươi có thể làm rơi chiếc máy bay đó."},
        {"Tiger:Chị ổn chứ?","Chị gái:Chị ổn, chỉ bị thương nhẹ thôi.","Tiger:Corleone đã bị rơi xuống cùng chiếc máy bay đó. Bây giờ hãy hồi sinh Saint Forest.","Chị gái:Được."},
        {"Tiger:Bắt đầu thôi."},
        {"Tree Soul:Ngươi đã giải cứu chúng ta. Cảm ơn ngươi."},
        {"Tiger:Ah! Tự dưng đầu của ta rất đau!"},
        {"Tiger:Cái gì? Saint Forest!"},
        {"Tree Soul:Tiger?!!","Tiger:Tree Soul!!"},
        {"Tiger:Tất cả bọn chúng đều chỉ là ảo ảnh!","Chị gái:Chuyện gì xảy ra vậy?","Tiger:Ta có một cảm giác rằng Saint Trees sẽ gặp tai họa nào đó.","Chị gái:Việc đó diễn ra như thế nào?","Tree Soul:của ngươi có liên quan đến tự nhiên. Nếu thiên nhiên cây cỏ bị phá hủy thì ngươi cũng sẽ…","Tiger:Ta biết điều đó, vì vậy chúng ta cần hành động ngay bây giờ!"},
        {""},
        {"Tree Soul:Ai?!! Kẻ nào dám đánh thức ta!!"},
        {"Tree Soul:………….(Một thế giới cổ xưa)","Tree Soul:Thiên nhiên tươi đẹp, để ta xem, chuyện gì xảy ra thế này!!"},
        {"Corleone:Các chàng trai! Hãy lại đây!"},
        {"Tay sai:Boss! Nó trông thật đáng sợ","Corleone:Haha! Chúng ta đã có sự lựa chọn đúng đắn! Nhìn xem, những cái cây đó vẫn còn tốt! Sẽ tốt hơn nếu Mike đi cùng với chúng ta.","Tay sai:Mike đang đi săn ở núi Đá Đỏ, ta hãy săn những con thú đó trước! Chuyện này sẽ nói với anh ta sau.","Corleone:Được! Tiến hành thôi!","Tay sai:Vâng!"},
        {"Corleone:Haha! Mọi cây gỗ trong cánh rừng này đều là của ta"},
        {"Tree Soul:Bọn chúng đang làm cái quái gì vậy? Khỉ thật phá vỡ hệ sinh thái chỉ vì chút lợi nhỏ nhoi.","Tree Soul:Ngăn chúng lại! Có lẽ chúng ta phải cầu cứu thần Rừng!"},
        {"Tree Soul:Chúa ơi, xin hãy nghe lời thỉnh cầu này, những cánh rừng đang cần sự bảo vệ của Ngươi!......"},
        {"Tiger:Chuyện gì đã xảy ra vậy?","Tree Soul:Có một tổ chức với tên gọi “ The Cobra”, chúng đang hủy hoại những cánh rừng và giờ chúng đã tới đây. Chúng ta cần ngăn cản chúng!","Chị gái:The Guardian Forest là cuộc sống của chúng ta. Không thể để mất nó.","Tiger:Được, chúng ta đi!","Tree Soul:Tiger God hãy tới thế giới này trong lốt một người thú. Để ta cho ngươi biết cách thức chiến đấu trong thế giới này."},
        {"Tree Soul:Phím 4 và 6 để di chuyển sang trái và phải"},
        {"Tree Soul:Đây là đòn sáng, hãy ghi nhớ điểm này."},
        {"Tree Soul:Viên đá mầu nhiệm có thể đưa ngươi tới những địa điểm khác nhau. Để di chuyển hãy làm theo hướng dẫn."},
        {"Tree Soul:Nhớ chưa?"},
        {"Tree Soul:Được, bây giờ hãy đi tới đó và bảo vệ lấy cánh rừn","Chị gái:Để ta đi với ngươi!","Tiger:Không, Chị hãy ở lại để bảo vệ Tree Soul","Chị gái:Được, Hãy cẩn thận!","Tree Soul:Tiger, hãy đi tới bìa rừng, mở bản đồ ra. Ta sẽ hướng dẫn ngươi."},
        {"Tree Soul:Đây là bản đồ toàn bộ khu vực, ngươi có thể sử dụng phím di chuyển để lựa chọn địa điểm mà ngươi muốn tới","Tree Soul:Tiger, hãy ấn phím phải hoặc phím 6 để đến Guardian Forest. Ấn phím Ok để bắt đầu tham gia chiến đấu và ngăn cản chúng."},
        {"Chị gái:Hãy cẩn thận."},
        {"Chị gái:Hãy chuyển một phần sức mạnh của ngươi vào vũ khí để tăng khả năng chiến đấu."},
        {"Chị gái:Những thứ vật phẩm không có ích cũng có thể biến thành Ngọc hồi sinh từ Tree Soul."},
        {"Chị gái:Sắp xếp các yếu tố tại Tree Soul."}
    };
    /**
     * Tutorial prompts, 23 entries at indices 0 to 22, each a full instruction that needs no
     * joining with its neighbours. Entries 21 and 22 repeat facts from tips at indices 4 and 8 in
     * different words. The two arrays are separate literals, so changing one leaves the other as
     * it was.
     */
    static String[] tutorialHints={
        "Hãy ấn phím số 5 để tấn công",
        "Ấn phím 2 để nhảy và tấn công",
        "Giờ hãy ấn phím xuống dưới hoặc phím 8 để tấn công hắn.",
        "Ấn phím 2 để nhảy lên trên, phím 1 nhảy sang trái, phím 3 nhảy sang phải, ấn thêm một lần nữa để liên tục nhảy.",
        "Phím 7: Kỹ năng “ Hố thời gian”",
        "Ấn phím 0 để tham gia vào trận chiến.",
        "Ấn phím 9 để sử dụng các kỹ năng.",
        "Nhận năng lượng màu vàng để tăng XP, năng lượng xanh để tăng MP và năng lượng đỏ để tăng điểm kỹ năng. Ấn phím chọn phải để nâng cấp các kỹ năng.",
        "Ấn phím 6 để sử dụng cung tên.",
        "Ấn phím lên trên hoặc phím số 2.",
        "Ấn phím OK hoặc phím số 5.",
        "Ấn phím chọn phải để tham gia vào menu.",
        "Ấn phím phải hoặc phím số 6 để lựa chọn menu.",
        "Ấn phím OK hoặc phím số 5 để vào menu.",
        "Ấn phím OK hoặc phím 5 để mở danh sách.",
        "Ấn phím OK hoặc phím 5 để truyền lửa vào vũ khí.",
        "Ấn phím chọn phải để quay lại Menu chính.",
        "Ấn phím phải để quay lại game.",
        "Chúc mừng, bạn đã hoàn thành xong tất cả các bước hướng dẫn.",
        "Nhận được thuốc phục hồi HP, để sử dụng chúng ấn phím #. Bạn cũng có thể mua chúng từ Tree Soul bằng cách sử dụng Ngọc.",
        "Nhận thuốc Mana, Để sử dụng nhấn phím * để hồi phục MP. Bạn cũng có thể mua chúng từ Tree Soul bằng một ít Ngọc.",
        "Mỗi thử thách đều có 3 cấp độ từ dễ đến khó khác nhau.",
        "Nếu bạn có thể thực hiện 100 đòn liên hoàn, bạn sẽ nhận được một thành quả (cơ hội này sẽ không có lần thứ 2) và nhận được 9999 điểm."
    };
    /**
     * Quest objectives as 12 pairs of title and description, 24 elements. Objective k has its
     * title at index 2k and its description at 2k+1; for example, objective 3 sits at indices 6
     * and 7. The length must stay even, since a single added or removed element would move every
     * later title into a description slot.
     */
    static String[] objectives={
        "Bản đồ chính","Hãy di chuyển viên đá nhiệm màu, sau đó mở bản đồ lớn ra.",
        "Người bảo vệ rừng","Đi tới Guardian.",
        "Dừng lại","Tìm kiếm Corleone, ngăn cản hắn tiêu diệt những cánh rừng. Hắn đang lái chiếc xe ủi đất ngay trong rừng.",
        "Thảo luận","Quay lại Saint Forest để xác định nhiệm vụ tiếp theo.",
        "Lưu","Hãy đi tới Núi Đá Đỏ để ngăn cản Mike và cứu những cây còn sống sót.",
        "Cắt giảm","Đi tới khu rừng bí hiểm để ngăn cản Mike.",
        "Bẫy","Nói chuyện tại Tree Soul.",
        "Tìm kiếm","Tìm kiếm Corleone tại Sa mạc chết chóc.",
        "Mưu mẹo","Quay lại Saint Forest.",
        "Giải cứu Chị gái","Tìm kiếm Corleone tại căn cứ của chúng và giải cứu chị gái mình.",
        "Tìm Chị gái","Quay lại địa điểm chính để tìm chị gái.",
        "Cứu Tree Soul","Quay lại Saint Forest"
    };
    /**
     * Two captions: index 0 asks the player to do something again, and index 1 confirms that the
     * player has understood.
     */
    static String[] buttonLabels={"Làm lại","Đã hiểu"};
}
