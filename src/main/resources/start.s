# title menu (self = MainScreen "mMenu")
function main
    mMenu.addMainBack "/picture/title.png" "/picture/title.sprite"
    mMenu.addMainButton "/picture/menu.png" "/picture/menu.sprite"

function newGame
    mMenu.synopsis "天下大乱，山贼横行。\n少年龙飞离开师门，\n踏上了行侠仗义之路。"
    mMenu.state 2

function startGame
    mMenu.startGame

function oldGame
    mMenu.state 3

function moreGame
    mMenu.more false "http://www.example.com/"

function help
    mMenu.help "2/4/6/8或方向键：移动/n5或确认键：对话、确定/n左软键：队伍菜单/n右软键：购买"
    mMenu.state 5

function about
    mMenu.about "龙飞传/n一个小小的角色扮演游戏"
    mMenu.state 6

function endGame
    mMenu.ended
