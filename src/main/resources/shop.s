# shopkeeper (town): buy and sell equipment and items
function init
    self.initSprite "/npc/man.png" "/npc/man.sprite"
    self.setName "店主"
    self.setAlive true

function touchScript
    main.toSelectDialogue 0 0 "买装备\u0007卖装备\u0007买道具\u0007卖道具\u0007离开" "客官要点什么？"
    s = main.getSelect
    if s == 4 goto bye
    kind = 1
    if s >= 2 goto items
    goto trade
:items
    kind = 2
    s = s - 2
:trade
    action = s + 1
    main.tradeGoods kind
    main.tradeType action
    main.setGameState 5
:bye
    map.setState 3
